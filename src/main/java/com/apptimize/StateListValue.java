/*
 * Pairs a StateListDrawable with a list of enabled state sets. It exposes the drawable's state set
 * and drawable by index, for indexes from 0 to getCount() minus one.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.List;

/** A StateListDrawable's states, with the state sets that are marked enabled. */
class StateListValue {
    final StateListDrawable drawable;
    final List<int[]> enabledStates;

    StateListValue(StateListDrawable drawable, List<int[]> enabledStates) {
        this.drawable = drawable;
        this.enabledStates = enabledStates;
    }

    int getCount() {
        return drawable.getStateCount();
    }

    int[] getStates(int index) {
        return drawable.getStateSet(index);
    }

    Drawable getDrawable(int index) {
        return drawable.getStateDrawable(index);
    }
}
