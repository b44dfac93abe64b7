/*
 * Adds key-value and record writes to the read session. All of them run inside the transaction the
 * parent constructor opened, so they persist only when markSuccessful is called before end.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public class DatabaseWriteTransaction extends DatabaseTransaction implements WriteTransaction {

    final DatabaseHelper helper;

    public DatabaseWriteTransaction(DatabaseHelper helper) {
        super(helper);
        this.helper = helper;
    }

    @Override
    public void saveKeyValue(String key, String value) {
        helper.insertKeyValue(database, key, value);
    }

    @Override
    public void deleteKey(String identifier) {
        helper.deleteByKey(database, identifier);
    }

    @Override
    public void deleteEntries(List<JSONObject> events) {
        helper.deleteRecords(database, events);
    }

    @Override
    public void saveJsonEntries(List<BaseEvent> records) {
        helper.insertRecords(database, records);
    }
}
