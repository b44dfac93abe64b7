/*
 * Completion that restores a bound property by running a SetValueTask with the value the tracker
 * expects for that binding.
 */
package com.apptimize;

import android.view.View;

/** Writes the value a change set gives a property back after the app set another one. */
class ReapplyValueTask extends Completion {
    final ViewTracker tracker;
    final BindingFactory binding;
    final View view;

    ReapplyValueTask(ViewTracker tracker, BindingFactory binding, View view) {
        this.tracker = tracker;
        this.binding = binding;
        this.view = view;
    }

    @Override
    public void run() {
        // The expected value is looked up when the task runs, not when it is created, so the
        // latest expectation is the one applied.
        new SetValueTask(tracker, binding, view, tracker.expectedValues.get(binding)).run();
    }
}
