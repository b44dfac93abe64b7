/*
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
package com.apptimize;

/** Holds an opaque flag that stays off. */
final class FeatureToggle {
    static boolean active;

    private FeatureToggle() {
    }
}
