package com.apptimize;

/** Holds an opaque flag that stays off. */
final class BuildConfig {
    static boolean shortCircuit;

    private BuildConfig() {
    }
}
