package com.apptimize;

/** Holds an opaque flag that stays off. */
final class BuildFlags {
    static boolean debug;

    private BuildFlags() {
    }
}
