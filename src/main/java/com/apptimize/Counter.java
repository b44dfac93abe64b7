/*
 * Computes the bucket once, in the constructor, from the app id joined with the version.
 */
package com.apptimize;

/**
 * A pipeline that also holds the user's bucket, 0..99, drawn from the app id and version; the ranges of the
 * variants (RangeStateTracker) are compared with it.
 */
class Counter extends PipelineBuilder {
    static final int BUCKETS = 100;

    private final int value;

    Counter(String appId, String version, Pairing evaluator) {
        super(evaluator);
        // floorMod, unlike %, keeps a negative hash in range: a hash of -7 gives 93, not -7. The
        // same app id and version always give the same bucket.
        value = Math.floorMod((appId + version).hashCode(), BUCKETS);
    }

    int getValue() {
        return value;
    }
}
