/*
 * Static switches read across the library; Java defaults leave every boolean false and the int at
 * zero until code sets them.
 */
package com.apptimize;

/** Switches of the library's optional behaviour; all off unless a caller sets them. */
final class BehaviourFlags {
    static boolean strictMode;
    static boolean useExternalDataDir;
    static int forcePackageInfoFail;
    static boolean fileLogging;
    static boolean includeDescription;
    static boolean traceCalls;

    private BehaviourFlags() {
    }
}
