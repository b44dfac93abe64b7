/*
 * Wraps one SQLite transaction over the helper's database. The transaction begins in the
 * constructor, so every instance must be closed with end. Reads pass the open database to the
 * helper. As in Android's SQLiteDatabase, end commits only if markSuccessful was called first;
 * otherwise the work is rolled back.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

public class DatabaseTransaction implements StoreSession {

    final DatabaseHelper helper;
    protected SQLiteDatabase database;

    public DatabaseTransaction(DatabaseHelper helper) {
        this.helper = helper;
        this.database = helper.openDatabase();
        this.database.beginTransaction();
    }

    @Override
    public void markSuccessful() {
        database.setTransactionSuccessful();
    }

    @Override
    public void end() {
        try {
            database.endTransaction();
        } finally {
            // The reference is cleared even if endTransaction throws, so this instance cannot be
            // used after end.
            database = null;
        }
    }

    /* * * * * * * * * * * * *
     * Read operations
     */

    @Override
    public String getString(String identifier) {
        return helper.readValue(database, identifier);
    }

    @Override
    public List<JSONObject> getJsonList() {
        return helper.readAllRecords(database);
    }

    @Override
    public int count() {
        return helper.countRecords(database);
    }

    @Override
    public JSONObject getJson() {
        return helper.readRecord(database);
    }
}
