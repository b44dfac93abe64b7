/*
 * Attaches tracking to an activity's view hierarchy. For an enabled activity, MethodHooker.begin
 * runs, then the activity node's components are queued and listeners are attached on the root
 * view.
 */
package com.apptimize;

import android.app.Activity;

class ViewTrackingListener extends BaseActivityListener {
    final ComponentTree tree;

    ViewTrackingListener(ComponentTree tree) {
        this.tree = tree;
    }

    @Override
    public void onActivity(Activity activity) {
        if (tree.isActivityEnabled(activity)) {
            MethodHooker.begin();
            tree.callbacks.add(tree.getActivityNode(activity).getComponents());
            tree.attachListeners(tree.getActivityNode(activity), ViewUtils.getRootView(activity));
            // Outside debug mode an enabled activity stops here. In debug mode, or when disabled,
            // it goes on to end hooking, queue the activity's matchers and attach listeners with
            // no node.
            if (!ComponentTree.debugMode) return;
        }
        MethodHooker.end();
        tree.callbacks.add(tree.getActivityMatchers(activity));
        tree.attachListeners(null, ViewUtils.getRootView(activity));
    }
}
