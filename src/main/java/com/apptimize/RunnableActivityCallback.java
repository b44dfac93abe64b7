/*
 * Runs the stored task when an activity is reported, queuing it with the analytics tracker first
 * if one exists. The finally block posts to the UI thread even if the task throws.
 */
package com.apptimize;

import android.app.Activity;

class RunnableActivityCallback extends BaseActivityListener {
    final ActivityRunner runner;
    final BaseTask runnable;

    RunnableActivityCallback(ActivityRunner runner, BaseTask runnable) {
        this.runner = runner;
        this.runnable = runnable;
    }

    @Override
    public void onActivity(Activity activity) {
        try {
            if (Analytics.tracker != null) Analytics.tracker.queue(runnable);
            runnable.run();
        } finally {
            if (Analytics.tracker != null)  Analytics.tracker.postToUiThread();
        }
    }
}
