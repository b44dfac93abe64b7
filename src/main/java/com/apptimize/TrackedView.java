/*
 * Wraps one popup's root object. equals isn't overridden, so two wrappers of the same target are
 * different keys.
 */
package com.apptimize;

/** A popup (a dialog or a popup window) the watcher saw shown, by its root view; one object per popup while it is shown. */
final class TrackedView {
    private final Object target;

    TrackedView(Object target) {
        this.target = target;
    }

    Object getTarget() {
        return target;
    }
}
