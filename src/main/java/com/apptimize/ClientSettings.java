/*
 * Copies the server URL, channel URL and log level from the options at construction, so later
 * changes to the options do not reach these fields; the persistence and sync switches start on.
 */
package com.apptimize;

/** The settings the start was given: where the servers are, and whether state is saved and mirrored. */
class ClientSettings {
    /**
     * Mutable package fields with no lock, so each getter returns whatever value the field holds
     * at the time of the call.
     */
    boolean persistent = true;
    boolean syncEnabled = true;
    private final String serverUrl;
    private final String channelUrl;
    private final ApptimizeOptions.LogLevel logLevel;

    ClientSettings(ApptimizeOptions options) {
        this.serverUrl = options.getServerUrl();
        this.channelUrl = options.getChannelUrl();
        this.logLevel = options.getLogLevel();
    }

    boolean isPersistent() {
        return persistent;
    }

    boolean isSyncEnabled() {
        return syncEnabled;
    }

    /** Base URL of the metadata and results server. */
    String getServerUrl() {
        return serverUrl;
    }

    /** URI of the dashboard's channel. */
    String getChannelUrl() {
        return channelUrl;
    }

    ApptimizeOptions.LogLevel getLogLevel() {
        return logLevel;
    }
}
