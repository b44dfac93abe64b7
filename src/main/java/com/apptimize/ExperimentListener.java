/*
 * Callback interface; implementors receive both endpoints of an enrollment change, together with
 * its source.
 */
package com.apptimize;

/** Told by StateSyncManager (on the main thread) of enrollment changes, of a reset and of new results. */
interface ExperimentListener {
    void onStateChanged(EnrollmentState from, EnrollmentState to, ChangeSource source);

    void onReset();

    void onNewResults(EnrollmentState state, Results results);
}
