/*
 * Non-instantiable holder of a single static flag, false by default.
 */
package com.apptimize;

/** Holds an opaque flag that stays off. */
final class ConstantsBase {
    static boolean strictMode;

    private ConstantsBase() {
    }
}
