package com.apptimize;

/** StateSyncManager's names for the members of a CacheEntry. */
interface LifecycleComponent extends CacheEntry {
    long checksum();

    void onStart();

    void onStop();

    void onDestroy();

    @Override
    default long getSequence() {
        return checksum();
    }

    @Override
    default void refresh() {
        onStart();
    }

    @Override
    default void persist() {
        onStop();
    }

    @Override
    default void onSaved() {
        onDestroy();
    }
}
