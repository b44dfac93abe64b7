/*
 * Builds lookup tables from stored enrollment data: one method narrows the metadata's array
 * snapshot to the wanted deployment keys, and the other copies an assignment's variant values and
 * experiment id into maps the caller supplies.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Indexes a stored enrollment state: deployments by key, and the values of assigned variants. */
class RuleIndex {
    /** The items of the metadata's list that are among the given deployment keys, each with the variants it holds. */
    static Map<ArrayItem, List<Variant>> buildDeployments(MetaMetaData meta, Set<String> keys) {
        Map<ArrayItem, List<Variant>> deployments = new HashMap<ArrayItem, List<Variant>>();
        // Assumes the snapshot is an ArrayValue; each matching item starts with an empty variant
        // list for the caller to fill.
        for (ArrayItem item : ((ArrayValue) meta.getSnapshot()).getItems()) {
            if (keys.contains(item.getKey())) {
                deployments.put(item, new ArrayList<Variant>());
            }
        }
        return deployments;
    }

    /** Puts the values of the assigned variant by name, and its key with the experiment's id. */
    static void register(Assignment assignment, Map<String, Variant> variants, Map<String, Long> testIds) {
        for (Sample sample : assignment.test.getSamples()) {
            // Ids are compared as strings, so a Long variant id 7 matches an assignment variantId
            // of "7"; the test's other samples are skipped.
            if (!String.valueOf(sample.getVariantId()).equals(assignment.variantId)) {
                continue;
            }
            for (NamedValue namedValue : sample.getNamedValues()) {
                // Every named value is cast to Variant, and a later value with the same name
                // overwrites an earlier one.
                variants.put(((Variant) namedValue).getName(), (Variant) namedValue);
            }
            testIds.put(sample.getKey(), assignment.test.getId());
        }
    }
}
