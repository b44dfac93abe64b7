package com.apptimize;

import android.app.Activity;

/** Told of each activity's lifecycle steps. */
interface ActivityObserver {
    void onCreated(Activity activity);

    void onStarted(Activity activity);

    void onResumed(Activity activity);

    void onPaused(Activity activity);

    void onStopped(Activity activity);

    void onSaveState(Activity activity);

    void onDestroyed(Activity activity);
}
