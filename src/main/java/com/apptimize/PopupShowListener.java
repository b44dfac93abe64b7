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
    public void onActivityStarted(Activity activity) {
        if (tree.isActivityEnabled(activity)) {
            tree.callbacks.add(tree.getViewNode(activity, popup, root).getMatchers());
            tree.scheduleView(tree.getViewNode(activity, popup, root), root);
            if (!ComponentTree.debugMode) return;
        }
        tree.callbacks.add(tree.getViewMatchers(activity, popup));
        tree.scheduleView(null, root);
    }
}
