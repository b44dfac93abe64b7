package com.apptimize;

import android.os.Looper;

import java.util.Map;

/** Checks the calling thread, and hands diagnostic reports to the error reporter. */
class Dispatcher {
    private final ErrorReporter reporter;

    Dispatcher(ErrorReporter reporter) {
        this.reporter = reporter;
    }

    /** In strict mode, state changes must come from the main thread. */
    void checkThread() {
        // With the flag off this check never throws, whatever the calling thread.
        if (BehaviourFlags.strictMode && Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("");
        }
    }

    void dispatch(TaskPriority priority, Map<String, Object> report) {
        // The report map is queued exactly as passed, with no filtering or copying.
        reporter.enqueue(priority, report);
    }
}
