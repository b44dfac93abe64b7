/*
 * Builds daemon Timers, which don't keep the process alive, and DelayedTasks on the shared
 * SchedulerHolder scheduler.
 */
package com.apptimize;

import java.util.Timer;

/** Makes timers and delayed tasks. */
class TaskFactory {
    Timer createTimer() {
        return new Timer(true);
    }

    DelayedTask createTask(Runnable task) {
        return new DelayedTask(SchedulerHolder.scheduler, task);
    }
}
