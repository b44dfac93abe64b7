/*
 * Interface with one flush method and a static helper returning the calling thread's numeric id,
 * boxed.
 */
package com.apptimize;

/** Something that works through its queue on a thread of its own (EventQueue). */
interface Worker {
    /** Sends what it keeps now. */
    void flush();

    /** The id of the thread that calls. */
    static Long getCurrentId() {
        return Thread.currentThread().getId();
    }
}
