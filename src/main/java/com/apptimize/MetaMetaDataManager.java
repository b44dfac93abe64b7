/*
 * Keeps one MetaMetaData behind synchronized methods. When both the persistent constructor flag
 * and the client settings allow it, it also keeps a copy in a key-value store. The first
 * getMetaData call reads the store once in a transaction and parses the stored JSON. setMetaData
 * and invalidate replace the value in memory and also count as loaded, so the store is not read
 * afterwards. save writes the current value in a write transaction, or deletes the stored key when
 * the value is null.
 */
package com.apptimize;

import org.json.JSONException;

/** Holds the MetaMetaData in use; a persistent one also loads it from and saves it to a store. */
class MetaMetaDataManager {
    private static final String TAG = MetaMetaDataManager.class.getSimpleName();
    private static final String key = "";

    private final StoreHandle source;
    private final ClientConfig config;
    private final boolean persistent;
    private MetaMetaData metaData;
    /**
     * Once this is true, getMetaData returns the field without touching the store.
     */
    private boolean loaded;

    MetaMetaDataManager(StoreHandle source, ClientConfig config, boolean persistent) {
        this.source = source;
        this.config = config;
        this.persistent = persistent;
    }

    synchronized MetaMetaData getMetaData() {
        if (!loaded) {
            loaded = true;
            // With persistence off, the manager starts with null instead of reading the store.
            metaData = persistent && config.getSettings().isPersistent() ? load() : null;
        }
        return metaData;
    }

    synchronized void setMetaData(MetaMetaData metaData) {
        loaded = true;
        this.metaData = metaData;
    }

    /** Forgets the metadata in memory (the stored copy stays until the next save). */
    synchronized void invalidate() {
        loaded = true;
        metaData = null;
    }

    /** Writes the metadata in memory to the store, or removes the stored copy when there is none. */
    synchronized void save() {
        // This is the same pair of switches that getMetaData checks, so a manager that never loads
        // from the store never writes to it either.
        if (!persistent || !config.getSettings().isPersistent()) {
            return;
        }
        WriteTransaction writer = source.getDatabase().getWriteTransaction();
        try {
            // Going through getMetaData means a save before any load first reads the stored value
            // and then writes it back.
            MetaMetaData current = getMetaData();
            if (current != null) {
                writer.saveKeyValue(key, current.toJson().toString());
            } else {
                writer.deleteKey(key);
            }
            // The transaction is marked successful only after the write or delete succeeds. On
            // JSONException it ends unmarked, and the error is logged and reported at high
            // priority.
            writer.markSuccessful();
        } catch (JSONException e) {
            Logger.error(TAG, "", e);
            config.getErrorReporter().report(TaskPriority.HIGH, e);
        } finally {
            // end runs whether or not the write failed.
            writer.end();
        }
    }

    private MetaMetaData load() {
        String text;
        StoreSession session = source.getDatabase().getTransaction();
        try {
            text = session.getString(key);
            session.markSuccessful();
        } finally {
            // The read transaction is ended even if getString throws.
            session.end();
        }
        // With nothing stored, the result is null.
        if (text == null) {
            return null;
        }
        try {
            return MetaMetaData.fromJson(new org.json.JSONObject(text), config);
        } catch (JSONException e) {
            Logger.warn(TAG, "");
            return null;
        }
    }
}
