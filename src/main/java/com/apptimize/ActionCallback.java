/*
 * A static flag's holder; the private constructor forbids instances.
 */
package com.apptimize;

/** Holds an opaque flag that stays off. */
final class ActionCallback {
    static boolean inloop;

    private ActionCallback() {
    }
}
