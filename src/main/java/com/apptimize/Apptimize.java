package com.apptimize;

import java.util.EnumSet;

/** The library's facade: the app starts the library here and listens to it through the nested listeners. */
public final class Apptimize {
    static final String TAG = Apptimize.class.getSimpleName();

    static int flowFlag;
    static int h;

    private static ClientConfig config;

    private Apptimize() {
    }

    /** Turns the library off for the rest of the app's run. */
    static void reportDisabled(String reason) {
        Logger.warn(TAG, reason);
        if (config != null) {
            config.getState().setEnabled(false);
        }
    }

    /** The server asked for the diagnostic file log. */
    static void onLoggingEnabled() {
        FileLogger.enable();
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstTestRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public interface MetadataStateChangedListener {
        void onApptimizeForegrounded(boolean willRefreshMetadata);

        void onMetadataStateChanged(EnumSet<MetadataState> state);
    }

    public enum IsFirstTestRun {
        YES, NO
    }

    public enum UnenrollmentReason {
        EXPERIMENT_WINNER_SELECTED, EXPERIMENT_STOPPED, VARIANT_CHANGED, OTHER
    }

    public enum MetadataState {
        METADATA_AVAILABLE, METADATA_UP_TO_DATE, REFRESHING_METADATA
    }
}
