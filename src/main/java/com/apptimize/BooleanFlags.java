/*
 * Keeps a map from names to booleans, filled from a JSON object and written back as one.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Named boolean settings, stored as a JSON object.
 */
final class BooleanFlags {
    private final Map<String, Boolean> flags = new HashMap<String, Boolean>();

    static BooleanFlags fromJson(JSONObject json) {
        BooleanFlags result = new BooleanFlags();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A null object gives no flags; optBoolean turns any value that cannot be read as
                // a boolean into false.
                result.flags.put(key, json.optBoolean(key));
            }
        }
        return result;
    }

    JSONObject toJson() {
        return new JSONObject(flags);
    }
}
