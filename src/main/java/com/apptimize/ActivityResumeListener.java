/*
 * Activity listener that passes each activity it receives to the stored EventReporter's
 * reportActivity method.
 */
package com.apptimize;

import android.app.Activity;

class ActivityResumeListener extends BaseActivityListener {

    final EventReporter reporter;

    ActivityResumeListener(EventReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onActivity(Activity activity) {
        reporter.reportActivity(activity);
    }
}
