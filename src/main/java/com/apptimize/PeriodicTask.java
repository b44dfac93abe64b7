/*
 * Runs a completion repeatedly on a scheduled executor with a fixed delay. A start time is tracked
 * against an injected clock so that the next run can be placed relative to elapsed time. The task
 * starts paused: pause and resume both begin scheduling, restart asks for the next schedule to
 * start immediately, and cancel stops the task for good. Every public state change is
 * synchronized, and each reschedule first cancels the previous future, so at most one future is
 * held.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PeriodicTask {
    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> future;
    long startMillis;
    private long periodMillis;
    private final Clock clock;
    private final Completion task;

    private boolean paused = true;
    private boolean cancelled;
    private boolean restartPending;

    PeriodicTask(ScheduledExecutorService executor, Completion task, Long initialDelay, Clock clock) {
        this.clock = clock;
        // The given completion is wrapped together with this task and the clock, and the wrapper
        // is what the executor runs.
        this.task = new PeriodicCompletion(this, clock, task);
        this.executor = executor;
        // Without an initial delay, elapsed time counts from now.
        startMillis = initialDelay != null ? clock.offset(initialDelay) : clock.now();
    }

    public synchronized long clampDelay(Long delayMillis) {
        // A null delay means the rest of the current period; for example, a period of 1000 with
        // 300 elapsed gives 700. The result is then held within 0 to periodMillis.
        if (delayMillis == null) {
            delayMillis = periodMillis - elapsedMillis();
        }
        if (delayMillis < 0) {
            delayMillis = 0L;
        }
        if (delayMillis > periodMillis) {
            delayMillis = periodMillis;
        }
        return delayMillis;
    }

    public synchronized long elapsedMillis() {
        return clock.now() - startMillis;
    }

    /*
     * @return true if the task is running and not cancelled.
     */
    public synchronized boolean isActive() {
        return !paused && !cancelled;
    }

    public synchronized void cancel() {
        if (cancelled) {
            return;
        }
        cancelFuture();
        cancelled = true;
    }

    /**
     * Start running the task if it is not running, scheduled from the elapsed time.
     */
    public synchronized void pause() {
        // Unlike resume, this requests no restart, so the first run waits for the rest of the
        // period unless a restart is already pending.
        if (cancelled || !paused) {
            return;
        }
        cancelFuture();
        scheduleNext(null);
        paused = false;
    }

    /**
     * Start running the task if it is not running, beginning with an immediate run.
     */
    public synchronized void resume() {
        if (cancelled || !paused) {
            return;
        }
        paused = false;
        restart();
    }

    /**
     * Start running the task from the beginning.
     */
    public synchronized void restart() {
        if (cancelled) {
            return;
        }
        // While paused, only the flag is set, and the next scheduling call consumes it.
        restartPending = true;
        if (paused) {
            return;
        }
        cancelFuture();
        scheduleNext(null);
    }

    /**
     * Change the time between task completion and its next start.
     *
     * @param periodMillis New period.
     * @param reset        whether to restart the task
     */
    public synchronized void setPeriod(long periodMillis, boolean reset) {
        if (cancelled) {
            return;
        }
        // The comparison runs before the assignment, so a running task with an unchanged period
        // and an existing future is not rescheduled.
        boolean changed = this.periodMillis != periodMillis;
        this.periodMillis = periodMillis;
        if (paused) {
            return;
        }

        if (reset) {
            restart();
            // When RuntimeFlags.enabled is false, the restart's schedule stands; otherwise the
            // period check below may reschedule.
            if (!RuntimeFlags.enabled) {
                return;
            }
        }

        if (changed || this.future == null) {
            cancelFuture();
            scheduleNext(null);
        }
    }

    private void cancelFuture() {
        if (future == null) {
            return;
        }
        future.cancel(false);
        future = null;
    }

    private void scheduleNext(Long delay) {
        long actualDelay;
        // A pending restart normally runs at once, but with RuntimeFlags.enabled the delay is
        // still clamped from elapsed time; either way the flag is cleared.
        if (restartPending) {
            actualDelay = 0;
            restartPending = false;
            if (RuntimeFlags.enabled) {
                actualDelay = clampDelay(delay);
            }
        } else {
            actualDelay = clampDelay(delay);
        }

        // With a fixed delay, periodMillis is measured from the end of one run to the start of the
        // next.
        future = executor.scheduleWithFixedDelay(task, actualDelay,
                periodMillis, TimeUnit.MILLISECONDS);
    }
}
