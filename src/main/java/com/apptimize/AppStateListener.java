/*
 * A pair of callbacks, foreground and background; only the foreground call carries an activity.
 */
package com.apptimize;

import android.app.Activity;

/** Told when the app comes to the foreground and when it goes to the background. */
interface AppStateListener {
    void onBackground();

    void onForeground(Activity activity);
}
