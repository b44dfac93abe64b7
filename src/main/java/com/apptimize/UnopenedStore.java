/*
 * Serves as both store handle and database when opening fails. getDatabase returns this object,
 * each read gets a new NullTransaction over the helper, write transactions throw, and recreate
 * does nothing.
 */
package com.apptimize;

/**
 * The store the start hands its parts when the database can't be opened: reads find nothing stored (the
 * database's own NullTransaction, as before the database exists) and writes are refused.
 */
final class UnopenedStore implements StoreHandle, Database {
    private final DatabaseHelper helper;

    UnopenedStore(DatabaseHelper helper) {
        this.helper = helper;
    }

    @Override
    public Database getDatabase() {
        return this;
    }

    @Override
    public StoreSession getTransaction() {
        return new NullTransaction(helper);
    }

    @Override
    public WriteTransaction getWriteTransaction() {
        // Writes fail loudly with IllegalStateException rather than doing nothing, so callers must
        // not write through this store.
        throw new IllegalStateException("");
    }

    @Override
    public void recreate() {
    }
}
