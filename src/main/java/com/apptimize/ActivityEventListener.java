/*
 * An observer that hands three lifecycle steps to ComponentTree: resume to onActivityResume, pause
 * to dropActivity and destroy to releaseActivity; the other steps keep their empty defaults.
 */
package com.apptimize;

import android.app.Activity;

/** Brings the app's activity lifecycle to the tree: resumed activities are tracked, paused ones let go. */
class ActivityEventListener implements ActivityObserver {
    final ComponentTree tree;

    ActivityEventListener(ComponentTree tree) {
        this.tree = tree;
    }

    @Override
    public void onResumed(Activity activity) {
        tree.onActivityResume(activity);
    }

    @Override
    public void onPaused(Activity activity) {
        tree.dropActivity(activity);
    }

    @Override
    public void onDestroyed(Activity activity) {
        tree.releaseActivity(activity);
    }
}
