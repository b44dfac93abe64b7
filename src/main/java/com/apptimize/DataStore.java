/*
 * Holds only the latest record; volatile, so a record stored on one thread is visible to others.
 */
package com.apptimize;

/** Keeps the targeting record of the last enrollment computed. */
class DataStore {
    private volatile DeviceInfo last;

    void store(DeviceInfo info) {
        last = info;
    }
}
