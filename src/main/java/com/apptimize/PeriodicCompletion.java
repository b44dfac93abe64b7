/*
 * Wrapper completion that stamps the owner's start time from the clock and then runs the wrapped
 * task.
 */
package com.apptimize;

/** Runs a periodic task's work, noting when the run started. */
class PeriodicCompletion extends Completion {
    final PeriodicTask owner;
    final Clock clock;
    final Completion task;

    PeriodicCompletion(PeriodicTask owner, Clock clock, Completion task) {
        this.owner = owner;
        this.clock = clock;
        this.task = task;
    }

    @Override
    public void run() {
        // The owner is locked only for the write to startMillis, so other code holding that lock
        // sees it; the task itself runs outside the lock.
        synchronized (owner) {
            owner.startMillis = clock.now();
        }
        task.run();
    }
}
