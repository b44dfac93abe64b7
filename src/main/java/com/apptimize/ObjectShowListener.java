/*
 * Activity listener that, when an activity is reported, gives the tree's callbacks a set for one
 * object's view and attaches the tree's listeners to that view. If the tree's activeFlags marks
 * the object active, it gets the object's node and uses that node's components; otherwise it falls
 * back to the object's matchers and attaches with no root.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/** Tracks an object's view (a fragment's, a page's) on the activity, as PopupShowListener does a popup's. */
class ObjectShowListener extends BaseActivityListener {
    final ComponentTree tree;
    final Object object;
    final View view;
    final Integer index;

    ObjectShowListener(ComponentTree tree, Object object, View view, Integer index) {
        this.tree = tree;
        this.object = object;
        this.view = view;
        this.index = index;
    }

    @Override
    public void onActivity(Activity activity) {
        // Boolean.TRUE.equals treats a missing or null flag as inactive.
        if (Boolean.TRUE.equals(tree.activeFlags.get(object))) {
            ComponentRoot root = tree.getObjectNode(object, view, index);
            tree.callbacks.add(root.getComponents());
            tree.attachListeners(root, view);
            return;
        }
        tree.callbacks.add(tree.getObjectMatchers(object, index));
        tree.attachListeners(null, view);
    }
}
