/*
 * Relays view lifecycle callbacks for an adapter object to the component tree. Attach records the
 * activity, detach releases the object, removal releases the object's nodes, and updates are
 * ignored. A ready view is scheduled with the result the proxy resolver gives for that adapter.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Forwards view events to the component tree.
 */
class ViewEventTracker implements ViewEventListener {
    final ComponentTree tree;

    ViewEventTracker(ComponentTree tree) {
        this.tree = tree;
    }

    @Override
    public void onActivityAttached(Object adapter, Activity activity) {
        tree.recordActivity(adapter, activity);
    }

    @Override
    public void onDetached(Object adapter) {
        tree.releaseObject(adapter);
    }

    @Override
    public void onUpdated(Object adapter) {
    }

    @Override
    public void onRemoved(Object adapter) {
        tree.releaseObjectNodes(adapter);
    }

    @Override
    public void onViewReady(Object adapter, View view) {
        // A null view is dropped without scheduling or resolving anything.
        if (view != null) {
            tree.scheduleObject(adapter, view, tree.viewProxies.getResolver().resolve(adapter));
        }
    }
}
