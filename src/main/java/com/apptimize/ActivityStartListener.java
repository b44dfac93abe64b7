/*
 * Activity listener that hands the stored reporter and each received activity to the static
 * EventReporter.trackActivity, instead of calling an instance method.
 */
package com.apptimize;

import android.app.Activity;

class ActivityStartListener extends BaseActivityListener {

    final EventReporter reporter;

    ActivityStartListener(EventReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onActivity(Activity activity) {
        EventReporter.trackActivity(reporter, activity);
    }
}
