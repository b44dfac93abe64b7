package com.apptimize;

public interface SyncCallback {

    StoreSession getTransaction();

    ChangeListener getWriteTransaction();

    void onComplete();
    
}
