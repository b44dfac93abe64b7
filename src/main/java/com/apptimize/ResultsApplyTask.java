/*
 * Applies the results to the activity event bus and then runs the completion callback, which must
 * be non-null because it is called without a check.
 */
package com.apptimize;

class ResultsApplyTask extends Completion {

    final ActivityEventBus activityEventBus;
    final Results results;
    final Completion completionCallback;

    ResultsApplyTask(ActivityEventBus activityEventBus, Results results, Completion completionCallback) {
        this.activityEventBus = activityEventBus;
        this.results = results;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        activityEventBus.applyResults(results);
        completionCallback.run();
    }
}
