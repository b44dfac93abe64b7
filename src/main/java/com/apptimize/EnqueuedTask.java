package com.apptimize;

/** A task on the runner's serial queue, run as the runner's dispatch. */
class EnqueuedTask extends DebugFlags2 {
    final ActivityRunner runner;
    final DebugFlags2 task;

    EnqueuedTask(ActivityRunner runner, DebugFlags2 task) {
        this.runner = runner;
        this.task = task;
    }

    @Override
    public void run() {
        runner.runSafely(task);
    }
}
