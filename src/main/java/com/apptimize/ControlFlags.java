/*
 * Non-instantiable holder of a single static flag, false by default.
 */
package com.apptimize;

/** Holds an opaque flag that stays off. */
final class ControlFlags {
    static boolean flag;

    private ControlFlags() {
    }
}
