/*
 * Write operations within a store session: save or delete key-value pairs, delete given records,
 * save events.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A write transaction on the key-value and event tables.
 */
public interface WriteTransaction extends StoreSession {

    void saveKeyValue(String key, String value);

    void deleteKey(String key);

    void deleteEntries(List<JSONObject> records);

    void saveJsonEntries(List<BaseEvent> events);
}
