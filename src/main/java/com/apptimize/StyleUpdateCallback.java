/*
 * Carries the tree, style version and session state from TreeDelegate.applyStyles past the image
 * load, then hands itself to a new StyleApplyCallback posted through the tree's dispatcher.
 */
package com.apptimize;

/** Runs once the styles' images are loaded: StyleApplyCallback applies them on the activity. */
class StyleUpdateCallback extends Completion {
    final ComponentTree tree;
    final Integer styleVersion;
    final SessionState styles;

    StyleUpdateCallback(ComponentTree tree, Integer styleVersion, SessionState styles) {
        this.tree = tree;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        tree.dispatcher.dispatchCallback(new StyleApplyCallback(this));
    }
}
