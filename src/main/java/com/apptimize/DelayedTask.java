/*
 * Wraps a scheduled executor so that at most one run of the task is pending at any time.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** A task run once after a delay; scheduling it again replaces the pending run. */
class DelayedTask {
    private final ScheduledExecutorService executor;
    private final Runnable task;
    private ScheduledFuture<?> pending;

    DelayedTask(ScheduledExecutorService executor, Runnable task) {
        this.executor = executor;
        this.task = task;
    }

    synchronized void scheduleIn(long millis) {
        // Cancelling first keeps a single pending run; a run that has already started is not
        // interrupted, because cancel passes false.
        cancel();
        pending = executor.schedule(task, millis, TimeUnit.MILLISECONDS);
    }

    synchronized void cancel() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }
}
