/*
 * Contract for one persisted value: the store reads getKey, asks getPayload only while isRemoved
 * is false, and passes the loaded value to handleResponse.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * One value that a {@link SettingsStore} saves under a key and hands back on load.
 */
abstract class StoredSetting<T> {

    public abstract String getKey();

    public abstract T getPayload() throws JSONException;

    public abstract void handleResponse(T value);

    /** Whether the stored value is to be deleted on the next save (its payload is then not asked for). */
    public boolean isRemoved() {
        return false;
    }
}
