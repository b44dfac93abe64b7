/*
 * Holds one static int, left at its default of zero here.
 */
package com.apptimize;

/** Holds an opaque flag that stays 0. */
final class RuntimeState {
    static int mode;

    private RuntimeState() {
    }
}
