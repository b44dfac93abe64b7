package com.apptimize;

/** A task posted to a view or queued on the serial queue, run as the runner's dispatch when it comes. */
class WrappedTask extends DebugFlags2 {
    final ActivityRunner runner;
    final DebugFlags2 task;

    WrappedTask(ActivityRunner runner, DebugFlags2 task) {
        this.runner = runner;
        this.task = task;
    }

    @Override
    public void run() {
        runner.runSafely(task);
    }
}
