/*
 * Callback interface; each call names the app object whose method was hooked, passed as adapter,
 * and ViewTreeOwner makes the attach and view-ready calls.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/** Told when an object with views is attached to an activity, changes, gets its view and goes away. */
interface ViewEventListener {
    void onActivityAttached(Object adapter, Activity activity);

    void onDetached(Object adapter);

    void onUpdated(Object adapter);

    void onRemoved(Object adapter);

    void onViewReady(Object adapter, View view);
}
