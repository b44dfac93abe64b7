package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A StoreSession that holds no data. Every read returns null, an empty list or zero, and
 * markSuccessful and end do nothing, so callers follow the same begin, read, end sequence without
 * a database.
 */
public class NullTransaction implements StoreSession {

    final DatabaseHelper helper;

    public NullTransaction(DatabaseHelper helper) {
        this.helper = helper;
    }

    @Override
    public void markSuccessful() {
    }

    @Override
    public void end() {
    }

    @Override
    public String getString(String identifier) {
        return null;
    }

    @Override
    public List<JSONObject> getJsonList() {
        return new ArrayList<>();
    }

    @Override
    public int count() {
        return 0;
    }

    @Override
    public JSONObject getJson() {
        return null;
    }
}
