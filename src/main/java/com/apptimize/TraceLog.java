/*
 * Verbose log helpers that append a view's toString or a config's name to the message, under one
 * tag.
 */
package com.apptimize;

import android.view.View;

/** Verbose log lines of the view tracking. */
final class TraceLog {
    static final String TAG = TraceLog.class.getSimpleName();

    private TraceLog() {
    }

    static void logView(String message, View view) {
        Logger.verbose(TAG, message + view);
    }

    static void logConfig(String message, Config config) {
        // config must not be null, because getName is called on it; a null view only prints as
        // "null".
        Logger.verbose(TAG, message + config.getName());
    }
}
