/*
 * Pair of callbacks; an unenrollment also carries its reason.
 */
package com.apptimize;

/** Told by EnrollmentState.applyChanges of each enrollment that starts or ends. */
interface EnrollmentListener {
    void onEnrolled(Sample sample);

    void onUnenrolled(Sample sample, Apptimize.UnenrollmentReason reason);
}
