/*
 * Wraps an AppStateListener and forwards foreground and background events to it only when the
 * guard is null or inactive. If the guard becomes active during the delegate call, a LifecycleLog
 * entry is recorded.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Forwards calls to a delegate listener unless the guard is active.
 */
class ForwardingListener implements AppStateListener {
    private final AppStateListener delegate;
    private final ExperimentCache guard;

    public ForwardingListener(ExperimentCache guard, AppStateListener delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onForeground(Activity activity) {
        // A null guard never blocks, so without a guard every event reaches the delegate.
        if (guard != null && guard.isActive()) {
            return;
        }
        delegate.onForeground(activity);
        if (guard != null && guard.isActive()) {
            LifecycleLog.record();
        }
    }

    @Override
    public void onBackground() {
        if (guard != null && guard.isActive()) {
            return;
        }
        delegate.onBackground();
        if (guard != null && guard.isActive()) {
            LifecycleLog.record();
        }
    }
}
