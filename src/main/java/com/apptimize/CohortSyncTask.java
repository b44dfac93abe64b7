/*
 * Stored setting that syncs cohort membership as JSON. getPayload serializes the cohort map of the
 * shared CohortSync, and handleResponse parses a reply object of lists into a map from cohort name
 * to a read-only string set, then installs it on that same CohortSync. Because both methods use
 * the one cohorts field, the next payload reflects whatever the last accepted response installed.
 */
package com.apptimize;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

class CohortSyncTask extends StoredSetting<JSONObject> {

    final CohortSync cohortSync;
    private final static String[] keys;
    static {
        // Index 1 is the setting key returned by getKey; index 0 is the message logged when a
        // response is null.
        keys = new String[]{decode(""), decode("")};
    }

    // Strings are stored XOR-masked and decoded on class load
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0: mask = 62; break;
                case 1: mask = 23; break;
                case 2: mask = 45; break;
                case 3: mask = 102; break;
                default: mask = 36; break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    CohortSyncTask(CohortSync cohortSync) {
        this.cohortSync = cohortSync;
    }

    @Override
    public String getKey() { return keys[1]; }

    @Override
    public JSONObject getPayload() {
        return JsonParser.toJson(cohortSync.cohorts);
    }

    @Override
    public void handleResponse(JSONObject json) {
        boolean strictMode = BaseEvent.strictMode;
        if (json == null) {
            Logger.error(CohortSync.TAG, keys[0]);
            if (!strictMode) return;
        }
        Map<String, Object> lists = (Map<String, Object>) JsonParser.toMap(json);
        Map<String, Set<String>> cohorts = new HashMap<String, Set<String>>();
        for (Map.Entry<String, Object> raw : lists.entrySet()) {
            // Each value is cast to a string collection and copied into a set, so repeated names
            // collapse; a value that is not a collection fails the cast with ClassCastException.
            Set<String> items = new HashSet<String>((Collection<String>) raw.getValue());
            cohorts.put(raw.getKey(), Collections.unmodifiableSet(items));
            if (strictMode) break;
        }
        // The new map is assigned only after the loop completes, so cohortSync.cohorts is never
        // left pointing at a partly filled map.
        this.cohortSync.cohorts = Collections.unmodifiableMap(cohorts);
    }

}
