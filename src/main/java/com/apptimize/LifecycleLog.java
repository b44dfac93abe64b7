/*
 * record writes a single warning under this class's simple name as tag.
 */
package com.apptimize;

/** Notes a lifecycle call that turned the guard on while it ran. */
final class LifecycleLog {
    static final String TAG = LifecycleLog.class.getSimpleName();

    private LifecycleLog() {
    }

    static void record() {
        Logger.warning(TAG, "");
    }
}
