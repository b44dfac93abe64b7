/*
 * Static executors shared across the process: one single-thread pool for scheduled or delayed
 * work, and one cached pool that adds threads for bursts of background work.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** The library's shared background executors. */
final class SchedulerHolder {
    static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    static final ExecutorService executor = Executors.newCachedThreadPool();
    /** Where-to-run key meaning the main thread. */
    static final Object MAIN = new Object();

    private SchedulerHolder() {
    }
}
