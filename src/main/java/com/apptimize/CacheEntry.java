package com.apptimize;

/** State that is saved locally and mirrored to the app's other processes. */
interface CacheEntry {
    /** The checksum of the current state. */
    long getChecksum();

    /** Reloads the state from storage. */
    void refresh();

    /** Saves the state soon. */
    void persist();

    /** Tells the other processes that the saved state changed. */
    void onSaved();
}
