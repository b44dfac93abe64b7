/*
 * A Completion whose run sends a forwarding callback wrapping itself through the tree's dispatcher
 * first, and only then refreshes the tree.
 */
package com.apptimize;

/** Posted by the ActivityEventBus each time the enrollment changes: the tree's matchers and views are brought up to date. */
class ActivityTreeListener extends Completion {
    final ComponentTree tree;

    ActivityTreeListener(ComponentTree tree) {
        this.tree = tree;
    }

    @Override
    public void run() {
        tree.dispatcher.dispatchCallback(new ActivityForwardCallback(this));
        tree.refresh();
    }
}
