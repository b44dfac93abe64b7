/*
 * Forwards view callbacks to a ComponentTree: a bound view is scheduled with its tracked view, and
 * an unbound one is released.
 */
package com.apptimize;

import android.view.View;

class ViewListenerAdapter implements ViewListener {
    final ComponentTree tree;

    ViewListenerAdapter(ComponentTree tree) {
        this.tree = tree;
    }

    @Override
    public void onViewBound(TrackedView trackedView, View view) {
        this.tree.scheduleView(trackedView, view);
    }

    @Override
    public void onViewUnbound(TrackedView trackedView) {
        this.tree.releaseView(trackedView);
    }
}
