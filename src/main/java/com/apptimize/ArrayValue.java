/*
 * A metadata snapshot whose content is an ordered list of key items, built from a JSON array and
 * written back as one.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/** A snapshot that is only a list of items (deployment keys) and applies no changes of its own. */
class ArrayValue extends MetadataSnapshot {
    private final List<ArrayItem> items;

    ArrayValue(int priority, List<ArrayItem> items) {
        super(priority);
        this.items = items;
    }

    /** The snapshot an array of keys describes. */
    static ArrayValue fromJson(JSONArray array) {
        // Keys keep their array order, so toJson writes them back in the same order; a snapshot
        // made here always has priority 0.
        List<ArrayItem> items = new ArrayList<ArrayItem>();
        for (int i = 0; i < array.length(); i++) {
            items.add(new ArrayItem(array.optString(i)));
        }
        return new ArrayValue(0, items);
    }

    List<ArrayItem> getItems() {
        return items;
    }

    @Override
    List<ConfigParser> getConfigs() {
        return Collections.emptyList();
    }

    @Override
    JSONArray toJson() {
        JSONArray array = new JSONArray();
        for (ArrayItem item : items) {
            array.put(item.getKey());
        }
        return array;
    }
}
