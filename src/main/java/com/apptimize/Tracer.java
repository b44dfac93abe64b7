/*
 * Sends a label to Logger.trace, tagged with this class's simple name.
 */
package com.apptimize;

/** Traces the library's steps into the verbose log. */
final class Tracer {
    private Tracer() {
    }

    static void trace(String label) {
        Logger.trace(Tracer.class.getSimpleName(), label);
    }
}
