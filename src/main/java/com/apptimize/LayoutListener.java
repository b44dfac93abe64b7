/*
 * Called after global layout passes of the view tree it is added to, and each call refreshes the
 * ComponentTree it was given.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

/** A layout pass may have added, removed or changed views: the tree is refreshed. */
class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ComponentTree tree;

    LayoutListener(ComponentTree tree) {
        this.tree = tree;
    }

    @Override
    public void onGlobalLayout() {
        tree.refresh();
    }
}
