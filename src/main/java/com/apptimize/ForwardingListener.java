package com.apptimize;

import android.app.Activity;

/**
 * Forwards calls to a delegate listener unless the guard is active.
 */
class ForwardingListener implements ActivityListener {
    private final ActivityListener delegate;
    private final ExperimentCache guard;

    public ForwardingListener(ExperimentCache guard, ActivityListener delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onResume() {
        if (guard != null && guard.isActive()) {
            return;
        }
        delegate.onResume();
        if (guard != null && guard.isActive()) {
            LifecycleLog.record();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (guard != null && guard.isActive()) {
            return;
        }
        delegate.onActivityStarted(activity);
        if (guard != null && guard.isActive()) {
            LifecycleLog.record();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (guard != null && guard.isActive()) {
            return;
        }
        delegate.onActivityStopped(activity);
        if (guard != null && guard.isActive()) {
            LifecycleLog.record();
        }
    }
}
