/*
 * Hands out one DatabaseHelper built from the Android context, storage mode and thread pool it was
 * given. The helper is created on the first getDatabase call and the same one is returned
 * afterwards.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

final class ContextStore implements StoreHandle {
    final Context context;
    final StorageMode dbType;
    final ThreadPoolExecutor threadPoolExecutor;
    private DatabaseHelper databaseHelper;

    ContextStore(Context context, StorageMode dbType, ThreadPoolExecutor threadPoolExecutor) {
        this.context = context;
        this.dbType = dbType;
        this.threadPoolExecutor = threadPoolExecutor;
    }

    /**
     * Synchronized so that two threads calling at once cannot each create a helper.
     */
    @Override
    public synchronized DatabaseHelper getDatabase() {
        if (databaseHelper == null) {
            databaseHelper = new DatabaseHelper(context, dbType, threadPoolExecutor);
        }
        return databaseHelper;
    }
}
