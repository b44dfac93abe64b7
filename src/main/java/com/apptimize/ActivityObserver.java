/*
 * Seven lifecycle callbacks, from creation to destruction, each with an empty default;
 * ActivityTracker and ActivityEventListener implement it and override two or three of them.
 */
package com.apptimize;

import android.app.Activity;

/** Told of each activity's lifecycle steps; an observer overrides only the steps it needs. */
interface ActivityObserver {
    default void onCreated(Activity activity) {
    }

    default void onStarted(Activity activity) {
    }

    default void onResumed(Activity activity) {
    }

    default void onPaused(Activity activity) {
    }

    default void onStopped(Activity activity) {
    }

    default void onSaveState(Activity activity) {
    }

    default void onDestroyed(Activity activity) {
    }
}
