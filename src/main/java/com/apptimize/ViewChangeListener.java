package com.apptimize;

import android.view.View;

/** Posted on a view whose state changed: once the view settles, its start actions fire if it is shown, else its stop actions. */
class ViewChangeListener extends Completion {
    final ViewTracker tracker;
    final View view;

    ViewChangeListener(ViewTracker tracker, View view) {
        this.tracker = tracker;
        this.view = view;
    }

    @Override
    public void run() {
        if (view.isShown()) {
            tracker.fireStartActions();
        } else {
            tracker.fireStopActions();
        }
    }
}
