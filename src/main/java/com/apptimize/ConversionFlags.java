/*
 * Non-instantiable holder of a single static int, zero by default.
 */
package com.apptimize;

/** Holds an opaque flag that stays 0. */
final class ConversionFlags {
    static int mode;

    private ConversionFlags() {
    }
}
