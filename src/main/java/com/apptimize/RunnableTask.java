/*
 * Executes a scheduler's pending task on whichever thread runs this Runnable, with the running
 * flag set first.
 */
package com.apptimize;

/**
 * Runs the task of a {@link DebouncedScheduler}, marking it as running so that later requests schedule again.
 */
class RunnableTask implements Runnable {
    final DebouncedScheduler scheduler;

    RunnableTask(DebouncedScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        // The flag is written under the scheduler's lock and before the task starts; it is never
        // reset here.
        synchronized (scheduler.lock) {
            scheduler.running = true;
        }
        TaskRunner.run(DebouncedScheduler.class.getSimpleName(), scheduler.task);
    }
}
