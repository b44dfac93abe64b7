/*
 * Public callback type; implementations get the activity passed to onActivity.
 */
package com.apptimize;

import android.app.Activity;

/** A piece of work run on the current activity's UI thread. */
public interface ActivityListener {
    void onActivity(Activity activity);
}
