/*
 * Register variant for values kept in the older format; it keeps the parent's payload but reads
 * the keys as unqualified.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Restores the values of a {@link CacheEntryStore} from the older store without namespaces (into the global one);
 * the older store is deleted on the next save.
 */
final class Obliterate extends Register {

    Obliterate(CacheEntryStore store) {
        super(store);
    }

    @Override
    public String getKey() {
        return "";
    }

    @Override
    public void handleResponse(JSONObject json) {
        if (json != null) {
            // fromJsonWithPrefix files every key under GLOBAL, unlike Register's fromJson, which
            // takes the keys as already qualified; a null response leaves the store's values as
            // they were.
            store.environment = NamespacedValues.fromJsonWithPrefix(json);
        }
    }

    @Override
    public boolean isRemoved() {
        return true;
    }
}
