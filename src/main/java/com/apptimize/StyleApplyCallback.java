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
        if (!NumberUtils.precedes(owner.this$0.sessionState.getStyleVersion(), owner.val$styleVersion)) {
            return;
        }
        owner.this$0.sessionState.setStyles(owner.val$styles);
        for (ComponentRoot root : owner.this$0.getAllNodes()) {
            root.applyStyles(owner.this$0.sessionState);
            if (capturing) break;
        }
    }
}
