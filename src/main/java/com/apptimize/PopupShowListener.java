/*
 * Handles a popup view for an activity. When the tree enables the activity, the components of the
 * popup's view node are queued and listeners are attached to the popup root.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class PopupShowListener extends BaseActivityListener {
    final ComponentTree tree;
    final TrackedView popup;
    final View root;

    PopupShowListener(ComponentTree tree, TrackedView popup, View root) {
        this.tree = tree;
        this.popup = popup;
        this.root = root;
    }

    @Override
    public void onActivity(Activity activity) {
        if (tree.isActivityEnabled(activity)) {
            tree.callbacks.add(tree.getViewNode(activity, popup, root).getComponents());
            tree.attachListeners(tree.getViewNode(activity, popup, root), root);
            // Debug mode lets an enabled activity continue into the matcher path as well. A
            // disabled activity goes straight to queuing matchers and attaching listeners with a
            // null node.
            if (!ComponentTree.debugMode) return;
        }
        tree.callbacks.add(tree.getViewMatchers(activity, popup));
        tree.attachListeners(null, root);
    }
}
