/*
 * On each activity callback, refreshes the watcher's popup roots for that activity, applies the
 * tree's shared session state to every root node, and flushes the tree only after all roots are
 * updated.
 */
package com.apptimize;

import android.app.Activity;

/** Follows the popups shown and dismissed, brings every root up to date with the session state (its views added and removed followed), then reports. */
class UpdateTask extends BaseActivityListener {
    final ComponentTree tree;

    UpdateTask(ComponentTree tree) {
        this.tree = tree;
    }

    @Override
    public void onActivity(Activity activity) {
        tree.viewWatcher.update(activity);
        for (ComponentRoot root : tree.getAllNodes()) {
            root.applyState(tree.sessionState);
        }
        tree.flush();
    }
}
