/*
 * Refreshes a ComponentTree on the main thread, moving there itself when it runs elsewhere.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/**
 * A refresh of the tree, queued on the runner's serial queue: from the main thread it schedules the update of every
 * root on the activity (unforced: only if there are roots).
 */
class TreeRefreshTask extends Completion {
    final ComponentTree tree;
    final boolean force;

    TreeRefreshTask(ComponentTree tree, boolean force) {
        this.tree = tree;
        this.force = force;
    }

    @Override
    public void run() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread it reposts itself to a new main-looper handler, because null
            // selects that handler, so the tree is only touched on the main thread.
            TaskRunner.post((Handler) null, this);
            return;
        }
        // force schedules the update even when the tree has no nodes.
        if (force || !tree.getAllNodes().isEmpty()) {
            tree.scheduleUpdate();
        }
    }
}
