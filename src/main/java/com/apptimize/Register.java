/*
 * Stored setting that saves the store's namespaced values as JSON and, on restore, replaces them
 * wholesale from that JSON with the keys kept as they are.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Saves and restores the values of a {@link CacheEntryStore}.
 */
class Register extends StoredSetting<JSONObject> {
    final CacheEntryStore store;

    Register(CacheEntryStore store) {
        this.store = store;
    }

    @Override
    public String getKey() {
        return "";
    }

    @Override
    public JSONObject getPayload() {
        return store.environment.toJson();
    }

    @Override
    public void handleResponse(JSONObject json) {
        if (json != null) {
            // The whole map is replaced, and a null response keeps the current values.
            store.environment = NamespacedValues.fromJson(json);
        }
    }
}
