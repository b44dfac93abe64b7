/*
 * Picked per batch; only these two outcomes exist for a failed fetch.
 */
package com.apptimize;

/** What a failed fetch does to a batch: CONTINUE counts it as done; ABORT leaves the batch unfinished. */
enum FailurePolicy {
    CONTINUE, ABORT
}
