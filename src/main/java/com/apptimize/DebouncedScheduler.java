/*
 * Runs a task on a scheduled executor while keeping at most one pending run. scheduleSooner only
 * moves a pending run earlier, and scheduleLater only moves it later. While the running flag is
 * set, both methods schedule a fresh run rather than keeping the existing future. All state is
 * guarded by lock, and after shutdown no further runs are scheduled.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DebouncedScheduler {

    private final ScheduledExecutorService executor;
    final BaseTask task;
    final Object lock = new Object();
    private boolean stopped;
    private ScheduledFuture<?> future;
    boolean running;

    DebouncedScheduler(ScheduledExecutorService executor, BaseTask task) {
        this.executor = executor;
        this.task = task;
    }

    public void runNow() {
        // A run that is already due at zero delay and not running is left as it is.
        scheduleSooner(0);
    }

    public void scheduleSooner(long delayMillis) {
        synchronized (lock) {
            if (stopped) {
                return;
            }
            if (future != null) {
                // Example: with 500 ms pending, scheduleSooner(100) cancels it and schedules at
                // 100 ms. scheduleSooner(1000) keeps the 500 ms run. cancel(false) lets a run that
                // has already started finish.
                long delay = future.getDelay(TimeUnit.MILLISECONDS);
                if (delay <= delayMillis) {
                    if (!running) {
                        // Task has been scheduled to run soon. Do not reschedule.
                        return;
                    }
                } else {
                    future.cancel(false);
                }
            }
            scheduleTask(delayMillis);
        }
    }

    public void scheduleLater(long delayMillis) {
        synchronized (lock) {
            if (stopped) {
                return;
            }
            if (future != null) {
                final long delay = future.getDelay(TimeUnit.MILLISECONDS);
                // Example: with 200 ms pending, scheduleLater(1000) moves the run to 1000 ms.
                // scheduleLater(100) keeps the 200 ms run unless the running flag is set.
                if (delay < delayMillis) {
                    // Cancel and reschedule.
                    future.cancel(false);
                    scheduleTask(delayMillis);
                    return;
                } else if (!running) {
                    // Task is already scheduled. Do not reschedule.
                    return;
                }
            }
            scheduleTask(delayMillis);
        }
    }

    public void shutdown() {
        synchronized (lock) {
            // Stopping is permanent: both scheduling methods return early from now on.
            stopped = true;
            if (future != null) {
                future.cancel(false);
                future = null;
            }
        }
    }

    private void scheduleTask(long delayMillis) {
        // Each new run starts with the flag cleared, so the next scheduling call may merge into
        // it.
        running = false;
        future = executor.schedule(new RunnableTask(this), delayMillis, TimeUnit.MILLISECONDS);
    }
}
