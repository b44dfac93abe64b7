/*
 * Keeps the resumed activity and a first-in, first-out queue of callbacks waiting for it, with
 * every access under the object's lock; next hands callbacks out only to the activity that is
 * still resumed.
 */
package com.apptimize;

import android.app.Activity;

import java.util.ArrayDeque;

/** The resumed activity, and the callbacks waiting for one. */
class ActivityState {
    private final ArrayDeque<BaseActivityListener> pending = new ArrayDeque<>();
    private Activity current;

    synchronized void resume(Activity activity) {
        current = activity;
    }

    synchronized void pause(Activity activity) {
        // A late pause from an activity that another has already replaced leaves the newer one
        // current.
        if (current == activity) {
            current = null;
        }
    }

    synchronized Activity current() {
        return current;
    }

    synchronized void add(BaseActivityListener callback) {
        pending.add(callback);
    }

    /** The next waiting callback, while the given activity is the resumed one; else null. */
    synchronized BaseActivityListener next(Activity activity) {
        // Example: with A resumed, next(B) returns null and the callback stays queued for A.
        return current == activity ? pending.poll() : null;
    }
}
