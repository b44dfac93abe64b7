/*
 * Routes app lifecycle events to work. start runs the enabled check, each return to the foreground
 * runs a session refresh against the current delegate, and each move to the background runs a
 * flush of the event worker and then flushes the sink.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Drives the sync manager through the app's sessions: the first download at the start, a refresh on each opening;
 * when the app goes to the background, the kept events are uploaded and the mirrored stores are flushed.
 */
class SessionCoordinator implements AppStateListener {
    static final String TAG = SessionCoordinator.class.getSimpleName();

    final ClientConfig config;
    SyncManager delegate;
    final Worker events;
    final EventSink sink;

    SessionCoordinator(ClientConfig config, SyncManager delegate, Worker events, EventSink sink) {
        this.config = config;
        this.delegate = delegate;
        this.events = events;
        this.sink = sink;
    }

    /** At the start: downloads the metadata if the client is enabled. */
    void start() {
        TaskRunner.run(TAG, new NotifyIfEnabledTask(this, config));
    }

    @Override
    public void onForeground(Activity activity) {
        // Reads the delegate field on every call, so replacing it affects later foregrounds.
        TaskRunner.run(TAG, new RefreshSessionTask(delegate, config));
    }

    @Override
    public void onBackground() {
        TaskRunner.run(TAG, new WorkerFlushTask(events));
        sink.flush();
    }
}
