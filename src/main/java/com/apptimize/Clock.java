/*
 * Wall-clock time in milliseconds, with offset adding a delay to it.
 */
package com.apptimize;

/** The time the library's timers read. */
class Clock {
    long now() {
        return System.currentTimeMillis();
    }

    /** The time the given number of milliseconds from now. */
    long offset(Long millis) {
        // A null delay counts as zero, so offset(null) equals now().
        return now() + (millis != null ? millis : 0L);
    }
}
