/*
 * Completion that installs a new session state built from the loaded change sets, carries over the
 * styles of the state it replaces, and then asks the tree to update.
 */
package com.apptimize;

import java.util.List;

/** Runs once a change set's images are loaded: unless another change set came first, it becomes the session state and is applied. */
class ConfigApplyTask extends Completion {
    final ComponentTree tree;
    final Object sessionId;
    final List<ConfigParser> entries;

    ConfigApplyTask(ComponentTree tree, Object sessionId, List<ConfigParser> entries) {
        this.tree = tree;
        this.sessionId = sessionId;
        this.entries = entries;
    }

    @Override
    public void run() {
        // A null id, or one that no longer matches the tree's current state, means the result is
        // dropped and nothing is applied.
        if (sessionId != null && sessionId.equals(tree.sessionState.getId())) {
            SessionState next = SessionState.create(entries, null);
            next.keepStyles(tree.sessionState);
            tree.sessionState = next;
            tree.scheduleUpdate();
        }
    }
}
