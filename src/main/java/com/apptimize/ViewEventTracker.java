package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Forwards view events to the component tree.
 */
class ViewEventTracker implements ViewEventListener {
    final ComponentTree tree;

    private ViewEventTracker(ComponentTree tree) {
        this.tree = tree;
    }

    @Override
    public void onActivityAttached(Object adapter, Activity activity) {
        ComponentTree.access$2900(tree, adapter, activity);
    }

    @Override
    public void onDetached(Object adapter) {
        ComponentTree.access$3000(tree, adapter);
    }

    @Override
    public void onUpdated(Object adapter) {
    }

    @Override
    public void onRemoved(Object adapter) {
        ComponentTree.access$3300(tree, adapter);
    }

    @Override
    public void onViewReady(Object adapter, View view) {
        if (view != null) {
            tree.scheduleObject(adapter, view, tree.viewProxies.getResolver().resolve(adapter));
        }
    }
}
