/*
 * A Runnable holding an activity and its runner, so posting it to a thread later asks the runner
 * to run that activity's waiting callbacks.
 */
package com.apptimize;

import android.app.Activity;

/** Runs the waiting callbacks on the activity's UI thread. */
class ActivityRunnable implements Runnable {
    final ActivityRunner runner;
    final Activity activity;

    ActivityRunnable(ActivityRunner runner, Activity activity) {
        this.runner = runner;
        this.activity = activity;
    }

    @Override
    public void run() {
        runner.runForActivity(activity);
    }
}
