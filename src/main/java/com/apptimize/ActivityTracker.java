/*
 * An observer that turns resumes into trackActivity and pauses into untrackActivity on
 * AppStateMonitor; the other lifecycle steps keep their empty defaults.
 */
package com.apptimize;

import android.app.Activity;

/** Tells the monitor which activities are resumed. */
class ActivityTracker implements ActivityObserver {
    final AppStateMonitor monitor;

    ActivityTracker(AppStateMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onResumed(Activity activity) {
        monitor.trackActivity(activity);
    }

    @Override
    public void onPaused(Activity activity) {
        monitor.untrackActivity(activity);
    }
}
