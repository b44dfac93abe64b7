/*
 * Runnable scheduled at a fixed delay on a shared scheduler. start and stop guard the single
 * scheduled future, and run forwards each tick to whatever callback is set at that moment.
 */
package com.apptimize;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Calls its callback at once and then every second while it is started (the dashboard channel polls through it). */
class Poller implements Runnable {
    static final long INTERVAL_MILLIS = 1000L;

    private PollListener callback;
    private ScheduledFuture<?> polling;

    synchronized void setCallback(PollListener callback) {
        this.callback = callback;
    }

    synchronized void start() {
        if (polling == null) {
            // Only one schedule exists at a time, so a second start while running does nothing;
            // with a fixed delay, a slow callback pushes the next tick back instead of overlapping
            // it.
            polling = SchedulerHolder.scheduler.scheduleWithFixedDelay(this, 0L, INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    synchronized void stop() {
        if (polling != null) {
            // cancel(false) lets a tick that is already running finish.
            polling.cancel(false);
            polling = null;
        }
    }

    @Override
    public void run() {
        PollListener target;
        // The callback is read under the lock but called outside it, so a slow onPoll doesn't
        // block setCallback, start or stop.
        synchronized (this) {
            target = callback;
        }
        if (target != null) {
            target.onPoll();
        }
    }
}
