/*
 * Keeps every report in a list guarded by this object's monitor. report turns a throwable into an
 * ErrorPayload made of its class name and stack trace. enqueueEmpty queues an empty map.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Collects the library's error and diagnostic reports, in order, and logs each. */
class ErrorReporter {
    static final String TAG = ErrorReporter.class.getSimpleName();

    private final List<Map<String, Object>> reports = new ArrayList<>();

    void report(TaskPriority priority, Throwable thrown) {
        enqueue(priority, new ErrorPayload(this, thrown.getClass().getName(), android.util.Log.getStackTraceString(thrown)));
    }

    synchronized void enqueue(TaskPriority priority, Map<String, Object> report) {
        // The priority only appears in the log line; the list does not keep it.
        Logger.warn(TAG, String.valueOf(priority) + report);
        reports.add(report);
    }

    void enqueueEmpty(TaskPriority priority) {
        enqueue(priority, new HashMap<String, Object>());
    }

    synchronized List<Map<String, Object>> getReports() {
        // A snapshot copy: later reports do not appear in it, and callers cannot change it.
        return Collections.unmodifiableList(new ArrayList<>(reports));
    }
}
