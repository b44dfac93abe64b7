/*
 * Walks the tree and, for each sample that the tracker accepts, records its key, experiment name
 * and variant name. It then merges a DeviceInfo holding the lists so far into the shared
 * ConfigBuilder.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** Adds each variant the user gets (key, experiment name, variant name) to the targeting record being built. */
class KeyExtractor extends AcceptAllFilter {
    private final ConfigBuilder builder;
    private final List<String> keys = new ArrayList<String>();
    private final List<String> names = new ArrayList<String>();
    private final List<String> values = new ArrayList<String>();
    CompositeStateTracker tracker;

    KeyExtractor(ConfigBuilder builder) {
        this.builder = builder;
    }

    @Override
    public boolean visit(Sample node) {
        // Each merge receives copies of all the entries so far, so later additions don't change
        // what was merged; after two accepted samples, for example, the second merge carries both
        // keys.
        if (tracker.peek()) {
            keys.add(node.getKey());
            names.add(node.getExperimentName());
            values.add(node.getVariantName());
            builder.merge(new DeviceInfo(null, null, null, null, null, new ArrayList<String>(keys), null,
                    new ArrayList<String>(names), null, null, new ArrayList<String>(values)));
        }
        return true;
    }
}
