package com.apptimize;

public interface SyncCallback {

    StoreSession getResult();

    ChangeListener getError();

    void onComplete();
    
}
