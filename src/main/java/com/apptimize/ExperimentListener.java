package com.apptimize;

/** Told by StateSyncManager (on the main thread) of enrollment changes, of a reset and of new results. */
interface ExperimentListener {
    void a(EnrollmentState from, EnrollmentState to, OtherProcessCallback source);

    void a();

    void a(EnrollmentState state, Results results);
}
