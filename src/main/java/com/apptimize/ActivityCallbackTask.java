/*
 * Runs one BaseActivityListener on a given activity as a task; when Analytics.listener is set, the
 * call is bracketed by begin and end so the trace knows which callback is running.
 */
package com.apptimize;

import android.app.Activity;

/** Runs one callback on the activity, traced like an immediate dispatch. */
class ActivityCallbackTask extends BaseTask {
    final ActivityRunner runner;
    final BaseActivityListener callback;
    final Activity activity;

    ActivityCallbackTask(ActivityRunner runner, BaseActivityListener callback, Activity activity) {
        this.runner = runner;
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void run() {
        // end sits in finally so a throwing callback still closes the trace it opened.
        try {
            if (Analytics.listener != null) {
                Analytics.listener.begin(callback);
            }
            callback.onActivity(activity);
        } finally {
            if (Analytics.listener != null) {
                Analytics.listener.end();
            }
        }
    }
}
