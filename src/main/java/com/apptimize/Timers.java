/*
 * Wraps a task in a DebouncedScheduler on the shared SchedulerHolder scheduler.
 */
package com.apptimize;

/** Makes the debounced timers that save state soon. */
class Timers {
    DebouncedScheduler create(BaseTask task) {
        return new DebouncedScheduler(SchedulerHolder.scheduler, task);
    }
}
