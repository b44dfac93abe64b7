/*
 * Supplies read transactions and write transactions, and a way to rebuild the store.
 */
package com.apptimize;

public interface Database {

    StoreSession getTransaction();

    WriteTransaction getWriteTransaction();

    void recreate();
    
}
