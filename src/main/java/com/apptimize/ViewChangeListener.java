/*
 * A pre-draw hook holding one tracker and its view. Each frame it clears the tracker's bindings,
 * then picks start or stop actions by isShown, which needs the view and all its ancestors visible
 * and attached to a window.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Observes a tracked view before each frame: the change set's values that the app changed are applied again, then
 * its start actions fire if it is shown, else its stop actions. Listeners of the same tracker are equal.
 */
class ViewChangeListener implements ViewTreeObserver.OnPreDrawListener {
    final ViewTracker tracker;
    final View view;

    ViewChangeListener(ViewTracker tracker, View view) {
        this.tracker = tracker;
        this.view = view;
    }

    @Override
    public boolean onPreDraw() {
        tracker.clearBindings();
        if (view.isShown()) {
            tracker.fireStartActions();
        } else {
            tracker.fireStopActions();
        }
        // Returning true lets every frame draw; the listener only watches.
        return true;
    }

    @Override
    public boolean equals(Object other) {
        // Equality follows tracker identity alone, so two listeners made for the same tracker with
        // different views are equal.
        return other instanceof ViewChangeListener && ((ViewChangeListener) other).tracker == tracker;
    }

    @Override
    public int hashCode() {
        // Matches equals: listeners of one tracker hash alike.
        return System.identityHashCode(tracker);
    }
}
