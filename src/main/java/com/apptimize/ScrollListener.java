/*
 * Flushes the component tree again whenever the observed view tree scrolls, so the sent layout
 * follows views that moved.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

/** A scroll moved views: the description is sent again. */
class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    final ComponentTree tree;

    ScrollListener(ComponentTree tree) {
        this.tree = tree;
    }

    @Override
    public void onScrollChanged() {
        tree.flush();
    }
}
