/*
 * Stores events as timestamped JSON rows, and key-value pairs, in an SQLite database through
 * SQLiteOpenHelper, with one database file name for the PRIMARY storage mode and another for every
 * other mode. A static map hands out one store per mode. SQL text, table and column names and log
 * messages all come from a string table that the static initializer builds at class load, so every
 * method depends on its indices. Callers get sessions from getTransaction, which returns a
 * NullTransaction and queues background initialization until the file exists or openDatabase has
 * run. The record and key-value methods work on whatever SQLiteDatabase handle the caller passes
 * in.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles transactions on the sqlite database.
 */
public class DatabaseHelper extends SQLiteOpenHelper implements Database {
    /**
     * Tag passed to every Logger call in this class.
     */
    static final String logTag = DatabaseHelper.class.getSimpleName();
    /**
     * One store per storage mode.
     */
    private static Map<StorageMode, StoreHandle> instances = new HashMap<StorageMode, StoreHandle>();
    /**
     * Synchronized on the class so two threads asking for the same mode get one store. The first
     * call for a mode builds a ContextStore from that call's context and executor, and later calls
     * for that mode return the same store and ignore their arguments.
     */
    public static synchronized StoreHandle getInstance(Context context, StorageMode mode, ThreadPoolExecutor executor) {
        if (!instances.containsKey(mode)) {
            instances.put(mode, new ContextStore(context, mode, executor));
        }
        return instances.get(mode);
    }

    /**
     * Filled once by the static initializer at the end of the class. Every SQL statement, name and
     * log message below is looked up here by index, so the indices must stay aligned with the
     * order in which the initializer fills them.
     */
    private static final String[] strings;

    /**
     * Runs the initialization task that scheduleInitialization submits.
     */
    final ThreadPoolExecutor executor;

    /**
     * File name chosen from the storage mode, kept so that databaseExists can look for the file.
     */
    private final String databaseName;

    /**
     * Used only to resolve the database file path in databaseExists.
     */
    private Context context;

    /**
     * scheduleInitialization sets this with compareAndSet, so at most one initialization task is
     * submitted; opened is set by openDatabase after its first onCreate, and from then on
     * databaseExists answers true without touching the file system.
     */
    private AtomicBoolean initializing = new AtomicBoolean(false);
    private AtomicBoolean opened = new AtomicBoolean(false);

    /**
     * Schema version 6 goes to SQLiteOpenHelper, which calls onCreate for a new file and onUpgrade
     * when the file records a lower version. The name is computed twice from the same mode, so the
     * superclass and this helper always agree on it.
     */
    public DatabaseHelper(Context context, StorageMode mode, ThreadPoolExecutor executor) {
        super(context, getDatabaseName(mode), null, 6);
        this.databaseName = getDatabaseName(mode);
        this.context = context;
        this.executor = executor;
    }

    private static String getDatabaseName(StorageMode mode) {
        // PRIMARY maps to entry 14 of the table and every other mode to entry 13, so all
        // non-primary modes share one file name.
        return (mode == StorageMode.PRIMARY) ? strings[14] : strings[13];
    }

    @Override
    public void recreate() {
        // Runs two statements from the table on the writable handle, then onCreate applies the
        // creation statements again on the same file.
        SQLiteDatabase database = getWritableDatabase();
        Logger.verbose(logTag, strings[34] + databaseName);

        database.execSQL(strings[33]);

        database.execSQL(strings[35]);
        onCreate(database);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Entries 2 and 3 of the table. openDatabase, recreate and onUpgrade also call this, not
        // only SQLiteOpenHelper.
        database.execSQL(strings[2]);
        database.execSQL(strings[3]);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Five statements run on every upgrade whatever the versions. One more runs only for files
        // older than version 5, and then onCreate runs. For example, upgrading from version 4 runs
        // six statements before onCreate, while upgrading from version 5 runs five.
        database.execSQL(strings[15]);
        database.execSQL(strings[20]);
        database.execSQL(strings[17]);
        database.execSQL(strings[16]);
        database.execSQL(strings[19]);

        if (oldVersion < 5) {
            database.execSQL(strings[18]);
        }

        onCreate(database);
    }

    /**
     * Stores one event as a row holding its time and its JSON text. A null event throws, and a
     * JSONException from toJson goes to the caller. A failed insert (insert returning -1) is only
     * logged, so the caller cannot tell that it failed.
     */
    private void insertRecord(SQLiteDatabase database, BaseEvent event) throws JSONException {
        if (event == null) {
            throw new NullPointerException();
        }

        ContentValues values = new ContentValues();
        values.put(strings[12], Long.valueOf(event.time));
        values.put(strings[10], event.toJson().toString());
        long result = database.insert(strings[11], null, values);
        if (result == -1) {
            Logger.error(logTag, strings[9]);
        }
    }

    /**
     * Null or empty lists are skipped with a verbose log. Each event is inserted on its own, so a
     * JSONException drops only that event and the rest still go in. A null element, however,
     * throws NullPointerException out of insertRecord, which is not caught here and ends the loop.
     */
    void insertRecords(SQLiteDatabase database, List<BaseEvent> events) {
        if (events == null) {
            Logger.verbose(logTag, strings[38]);
            return;
        }
        if (events.isEmpty()) {
            Logger.verbose(logTag, strings[40]);
            return;
        }

        for (BaseEvent current : events) {
            try {
                insertRecord(database, current);
            } catch (JSONException e) {
                Logger.logException(logTag, strings[39], e);
            }
        }
    }

    /**
     * Reads column 0 of every row returned by query entry 29 and parses it as JSON. A row that
     * fails to parse is logged and skipped; any other exception ends the scan and returns the rows
     * parsed so far. On an empty result the cursor is already after the last row, so the loop
     * never runs and an empty list comes back.
     */
    final List<JSONObject> readAllRecords(SQLiteDatabase database) {
        List<JSONObject> results = new ArrayList<JSONObject>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(strings[29], new String[]{});
		    cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                try {
                    results.add(new JSONObject(cursor.getString(0)));
                } catch (JSONException e) {
                    Logger.logException(logTag, strings[31], e);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.logException(logTag, strings[30], e);
        } finally {
            // Closed in every path, so a failed parse or query does not leave the cursor open.
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Returns the integer in the first column of the first row of query entry 21. It returns 0
     * when there is no row or the query throws, so a failure reads the same as an empty store.
     */
    int countRecords(SQLiteDatabase database) {
        int count = 0;

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(strings[21], new String[]{});
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Logger.logException(logTag, strings[22], e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Uses only the first row of query entry 5, with the timestamp in column 0 and the JSON text
     * in column 1. Returns null when there is no row, when parsing or reading the timestamp throws
     * JSONException, or when anything else throws.
     */
    final JSONObject readRecord(SQLiteDatabase database) {
        JSONObject object = null;
        Cursor cursor = null;

        try {
            cursor = database.rawQuery(strings[5], new String[]{});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                JSONObject record = new JSONObject(cursor.getString(1));

                // Confirm the expected timestamp.
                if (BaseEvent.readTimestamp(record) != cursor.getLong(0)) {
                    // A mismatch between the column and the timestamp inside the JSON is only
                    // logged; the record is still returned.
                    Logger.error(logTag, strings[4]);
                }
                object = record;
            }
        } catch (JSONException e) {
            Logger.logException(logTag, strings[6], e);
        } catch (Exception e) {
            Logger.logException(logTag, strings[7], e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return object;
    }

    /**
     * Joins the timestamps of the given records with entry 26 between them, appends the result to
     * clause entry 24 and deletes with no bound arguments. For records with timestamps 100, 200
     * and 300, the text reads 100, separator, 200, separator, 300. A record whose timestamp can't
     * be read is logged and left out.
     */
    void deleteRecords(SQLiteDatabase database, List<JSONObject> events) {
        StringBuilder timestampString = new StringBuilder();
        long timestamp;
        for (int i = 0; i != events.size(); i++) {
            try {
                timestamp = BaseEvent.readTimestamp(events.get(i));
                // The separator goes only before the second and later timestamps, so the list has
                // none at either end.
                if (timestampString.length() != 0) {
                    timestampString.append(strings[26]);
                }
                timestampString.append(timestamp);
            } catch (JSONException e) {
                Logger.logException(logTag, strings[25], e);
            }
        }

        // Delete the given events by their timestamps.
        int result = database.delete(strings[27], strings[24] + timestampString + "", new String[]{});
        // Compares the rows deleted against the number of records given. For example, three
        // records with one unreadable timestamp delete at most two rows, and a warning is logged
        // with both counts.
        if (result != events.size()) {
            Logger.warning(logTag, strings[23] + events.size() + strings[28] + result);
        }
    }

    /**
     * Key-Value store functions.
     */

    void insertKeyValue(SQLiteDatabase database, String key, String value) {
        // A null key or value throws before anything is written. A failed insert into table entry
        // 0 is logged with message entry 1 and is not reported to the caller.
        if (key == null) {
            throw new NullPointerException();
        }
        if (value == null) {
            throw new NullPointerException();
        }

        ContentValues values = new ContentValues();
        values.put("", key);
        values.put("", value);
        long result = database.insert(strings[0], null, values);
        if (result == -1) {
            Logger.error(logTag, strings[1]);
        }
    }

    void deleteByKey(SQLiteDatabase database, String key) {
        if (key == null) {
            throw new NullPointerException();
        }
        // The key goes in as a bound argument of statement entry 8 rather than being joined into
        // the SQL text.
        database.execSQL(strings[8], new Object[]{key});
    }

    /**
     * Binds the key to query entry 37 and returns column 0 of the first row. It returns null when
     * no row matches or the query throws; a null key is not checked here.
     */
    String readValue(SQLiteDatabase database, String key) {
        String value = null;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(strings[37], new String[]{key});
		    cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                value = cursor.getString(0);
            }
        } catch (Exception e) {
            Logger.logException(logTag, strings[36] + key, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    //
    // Interface operations.
    //
    private synchronized boolean databaseExists() {
        // Synchronized on this helper, like getTransaction, which calls it. Once openDatabase has
        // run, the answer is true with no file check.
        if (opened.get()) {
            return true;
        }

        // Not yet usable while the initialization is still pending.
        if (initializing.get()) {
            // Even an existing file counts as absent here, so getTransaction keeps returning
            // NullTransaction during this time.
            return false;
        }

        // Check if the database exists as a file.
        return context.getDatabasePath(databaseName).exists();
    }

    /**
     * Called only from getTransaction when the database isn't usable. compareAndSet lets only the
     * first caller submit a ScheduleRunTask, and later callers just return; nothing in this class
     * sets initializing back to false.
     */
    private void scheduleInitialization() {
        if (opened.get()) {
            return;
        }

        if (!initializing.compareAndSet(false, true)) {
            // We're already initializing the database.
            return;
        }

        Logger.info(logTag, strings[32] + databaseName);
        // The task receives this helper and runs on the shared executor, not on the caller's
        // thread.
        executor.submit(new ScheduleRunTask(this));
    }

    /**
     * Gets the writable handle and, on the first call in this helper's lifetime, runs onCreate on
     * it before setting opened, which makes databaseExists answer true from then on. This happens
     * even when SQLiteOpenHelper has already created the file.
     */
    final SQLiteDatabase openDatabase() {
        SQLiteDatabase database = getWritableDatabase();
        if (!opened.get()) {
            onCreate(database);
            opened.set(true);
        }
        return database;
    }

    /**
     * Returns a NullTransaction and queues initialization while the database isn't usable;
     * otherwise returns a DatabaseTransaction over this helper.
     */
    @Override
    public synchronized StoreSession getTransaction() {
        if (!databaseExists()) {
            scheduleInitialization();
            return new NullTransaction(this);
        }
        return new DatabaseTransaction(this);
    }

    /**
     * Unlike getTransaction, this does no existence check and queues no initialization.
     */
    @Override
    public WriteTransaction getWriteTransaction() {
        return new DatabaseWriteTransaction(this);
    }

    // Decodes the string table.
    static {
        // Builds the 41 table entries in order. The characters of each entry are XORed with a key
        // that cycles through five values by position (position mod 5); the result is interned and
        // stored at the current index, and the switch then loads the next input and advances the
        // index. For example, the character at position 7 uses 7 mod 5 = 2, so its key is 97.
        String[] encodedStrings = new String[41];
        int currentEncodedString = 0;
        char[] unencoded = "".toCharArray();
        while (currentEncodedString < 41) {
            for (int i = 0; i < unencoded.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 122;
                        break;
                    case 1:
                        key = 19;
                        break;
                    case 2:
                        key = 97;
                        break;
                    case 3:
                        key = 81;
                        break;
                    default:
                        key = 85;
                        break;
                }
                unencoded[i] ^= key;
            }
            String str = new String(unencoded).intern();
            switch (currentEncodedString) {
                case 0:
                    encodedStrings[0] = str;
                    currentEncodedString = 1;
                    unencoded = "".toCharArray();
                    break;
                case 1:
                    encodedStrings[1] = str;
                    currentEncodedString = 2;
                    unencoded = "".toCharArray();
                    break;
                case 2:
                    encodedStrings[2] = str;
                    currentEncodedString = 3;
                    unencoded = "".toCharArray();
                    break;
                case 3:
                    encodedStrings[3] = str;
                    currentEncodedString = 4;
                    unencoded = "".toCharArray();
                    break;
                case 4:
                    encodedStrings[4] = str;
                    currentEncodedString = 5;
                    unencoded = "".toCharArray();
                    break;
                case 5:
                    encodedStrings[5] = str;
                    currentEncodedString = 6;
                    unencoded = "".toCharArray();
                    break;
                case 6:
                    encodedStrings[6] = str;
                    currentEncodedString = 7;
                    unencoded = "".toCharArray();
                    break;
                case 7:
                    encodedStrings[7] = str;
                    currentEncodedString = 8;
                    unencoded = "".toCharArray();
                    break;
                case 8:
                    encodedStrings[8] = str;
                    currentEncodedString = 9;
                    unencoded = "".toCharArray();
                    break;
                case 9:
                    encodedStrings[9] = str;
                    currentEncodedString = 10;
                    unencoded = "".toCharArray();
                    break;
                case 10:
                    encodedStrings[10] = str;
                    currentEncodedString = 11;
                    unencoded = "".toCharArray();
                    break;
                case 11:
                    encodedStrings[11] = str;
                    currentEncodedString = 12;
                    unencoded = "".toCharArray();
                    break;
                case 12:
                    encodedStrings[12] = str;
                    currentEncodedString = 13;
                    unencoded = "".toCharArray();
                    break;
                case 13:
                    encodedStrings[13] = str;
                    currentEncodedString = 14;
                    unencoded = "".toCharArray();
                    break;
                case 14:
                    encodedStrings[14] = str;
                    currentEncodedString = 15;
                    unencoded = "".toCharArray();
                    break;
                case 15:
                    encodedStrings[15] = str;
                    currentEncodedString = 16;
                    unencoded = "".toCharArray();
                    break;
                case 16:
                    encodedStrings[16] = str;
                    currentEncodedString = 17;
                    unencoded = "".toCharArray();
                    break;
                case 17:
                    encodedStrings[17] = str;
                    currentEncodedString = 18;
                    unencoded = "".toCharArray();
                    break;
                case 18:
                    encodedStrings[18] = str;
                    currentEncodedString = 19;
                    unencoded = "".toCharArray();
                    break;
                case 19:
                    encodedStrings[19] = str;
                    currentEncodedString = 20;
                    unencoded = "".toCharArray();
                    break;
                case 20:
                    encodedStrings[20] = str;
                    currentEncodedString = 21;
                    unencoded = "".toCharArray();
                    break;
                case 21:
                    encodedStrings[21] = str;
                    currentEncodedString = 22;
                    unencoded = "".toCharArray();
                    break;
                case 22:
                    encodedStrings[22] = str;
                    currentEncodedString = 23;
                    unencoded = "".toCharArray();
                    break;
                case 23:
                    encodedStrings[23] = str;
                    currentEncodedString = 24;
                    unencoded = "".toCharArray();
                    break;
                case 24:
                    encodedStrings[24] = str;
                    currentEncodedString = 25;
                    unencoded = "".toCharArray();
                    break;
                case 25:
                    encodedStrings[25] = str;
                    currentEncodedString = 26;
                    unencoded = "".toCharArray();
                    break;
                case 26:
                    encodedStrings[26] = str;
                    currentEncodedString = 27;
                    unencoded = "".toCharArray();
                    break;
                case 27:
                    encodedStrings[27] = str;
                    currentEncodedString = 28;
                    unencoded = "".toCharArray();
                    break;
                case 28:
                    encodedStrings[28] = str;
                    currentEncodedString = 29;
                    unencoded = "".toCharArray();
                    break;
                case 29:
                    encodedStrings[29] = str;
                    currentEncodedString = 30;
                    unencoded = "".toCharArray();
                    break;
                case 30:
                    encodedStrings[30] = str;
                    currentEncodedString = 31;
                    unencoded = "".toCharArray();
                    break;
                case 31:
                    encodedStrings[31] = str;
                    currentEncodedString = 32;
                    unencoded = "".toCharArray();
                    break;
                case 32:
                    encodedStrings[32] = str;
                    currentEncodedString = 33;
                    unencoded = "".toCharArray();
                    break;
                case 33:
                    encodedStrings[33] = str;
                    currentEncodedString = 34;
                    unencoded = "".toCharArray();
                    break;
                case 34:
                    encodedStrings[34] = str;
                    currentEncodedString = 35;
                    unencoded = "".toCharArray();
                    break;
                case 35:
                    encodedStrings[35] = str;
                    currentEncodedString = 36;
                    unencoded = "".toCharArray();
                    break;
                case 36:
                    encodedStrings[36] = str;
                    currentEncodedString = 37;
                    unencoded = "".toCharArray();
                    break;
                case 37:
                    encodedStrings[37] = str;
                    currentEncodedString = 38;
                    unencoded = "".toCharArray();
                    break;
                case 38:
                    encodedStrings[38] = str;
                    currentEncodedString = 39;
                    unencoded = "".toCharArray();
                    break;
                case 39:
                    encodedStrings[39] = str;
                    currentEncodedString = 40;
                    unencoded = "".toCharArray();
                    break;
                case 40:
                    // The last case loads no further input, and setting the counter to 41 ends the
                    // while loop.
                    encodedStrings[40] = str;
                    currentEncodedString = 41;
                    break;
            }
        }
        // Assigned once, after every entry is filled, which is what the final field requires.
        strings = encodedStrings;
    }
}
