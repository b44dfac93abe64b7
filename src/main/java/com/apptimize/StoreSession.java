/*
 * Reads a string, JSON values and a count within one transaction, which is finished through
 * markSuccessful and end.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * A read transaction on the key-value and event tables.
 */
public interface StoreSession {

    void markSuccessful();

    void end();

    String getString(String key);

    List<JSONObject> getJsonList();

    int count();

    JSONObject getJson();
}
