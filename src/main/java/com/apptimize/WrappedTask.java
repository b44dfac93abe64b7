/*
 * Pairs a runner with an inner task; running it hands the inner task to runSafely instead of
 * calling the inner run directly.
 */
package com.apptimize;

/** A task posted to a view or queued on the serial queue, run as the runner's dispatch when it comes. */
class WrappedTask extends BaseTask {
    final ActivityRunner runner;
    final BaseTask task;

    WrappedTask(ActivityRunner runner, BaseTask task) {
        this.runner = runner;
        this.task = task;
    }

    @Override
    public void run() {
        runner.runSafely(task);
    }
}
