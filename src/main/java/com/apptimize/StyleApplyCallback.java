/*
 * Copies the owner's styles into the tree's session state and applies that state to each root
 * node. This happens only when NumberUtils.precedes reports the session's style version as before
 * the owner's version; otherwise the callback does nothing.
 */
package com.apptimize;

import android.app.Activity;

class StyleApplyCallback extends BaseActivityListener {
    final StyleUpdateCallback owner;

    StyleApplyCallback(StyleUpdateCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onActivity(Activity activity) {
        boolean capturing = ComponentTree.debugMode;
        if (!NumberUtils.precedes(owner.tree.sessionState.getStyleVersion(), owner.styleVersion)) {
            return;
        }
        owner.tree.sessionState.setStyles(owner.styles);
        for (ComponentRoot root : owner.tree.getAllNodes()) {
            root.applyState(owner.tree.sessionState);
            // With ComponentTree.debugMode set, only the first root is updated.
            if (capturing) break;
        }
    }
}
