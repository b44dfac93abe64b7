/*
 * Performs one property write through a binding while the tracker's updating flag is set, and then
 * restores the flag's earlier value.
 */
package com.apptimize;

import android.view.View;

/** Writes a value to a view's property, marked as the tracker's own write. */
class SetValueTask extends Completion {
    final ViewTracker tracker;
    final BindingFactory binding;
    final View view;
    final Object value;

    SetValueTask(ViewTracker tracker, BindingFactory binding, View view, Object value) {
        this.tracker = tracker;
        this.binding = binding;
        this.view = view;
        this.value = value;
    }

    @Override
    public void run() {
        // Saving and restoring the flag, rather than clearing it, keeps it raised when this write
        // happens inside another update.
        boolean wasUpdating = tracker.updating;
        tracker.updating = true;
        try {
            binding.writeValue(view, value);
        } catch (BindingException e) {
            // A binding failure is logged with the binding's name and is not rethrown.
            Logger.error(ViewTracker.TAG, "" + binding.getName(), e);
        } finally {
            tracker.updating = wasUpdating;
        }
    }
}
