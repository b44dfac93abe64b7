/*
 * Static state several parts share: the trace tasks report to, a runner, the limits of statistics
 * buckets and a naming helper.
 */
package com.apptimize;

/** Names and statistics of the library's work. */
final class Analytics {
    static CallbackTrace listener;
    static ActivityRunner tracker;
    /** Number of items a statistics bucket keeps. */
    static int entryCount = 16;
    /** Number of buckets kept before the least recently used idle one is dropped. */
    static int maxEntries = 64;

    Analytics() {
    }

    /**
     * Example: an ActivityCallbackTask is named ActivityCallbackTask; a null object throws
     * NullPointerException.
     */
    static String nameOf(Object object) {
        return object.getClass().getSimpleName();
    }
}
