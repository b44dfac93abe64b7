/*
 * When an activity event arrives, removes the tracked popup from the tree's view nodes and then
 * flushes the tree.
 */
package com.apptimize;

import android.app.Activity;

class PopupDismissCallback extends BaseActivityListener {
    final ComponentTree tree;
    final TrackedView popup;

    PopupDismissCallback(ComponentTree tree, TrackedView popup) {
        this.tree = tree;
        this.popup = popup;
    }

    @Override
    public void onActivity(Activity activity) {
        tree.viewNodes.remove(popup);
        tree.flush();
    }
}
