/*
 * Filled by the app and passed to setup, which hands it to ClientConfig; each setter stores its
 * value and returns the same object so calls chain, and every value but the log level is null
 * until set.
 */
package com.apptimize;

/** What the app tells the start: the device's name, where the servers are and the level of the diagnostic log. */
public class ApptimizeOptions {
    private String deviceName;
    private String serverUrl;
    private String channelUrl;
    /**
     * INFO unless set, so an options object with nothing set logs at INFO.
     */
    private LogLevel logLevel = LogLevel.INFO;

    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    /** Base URL of the metadata and results server. */
    public String getServerUrl() {
        return serverUrl;
    }

    public ApptimizeOptions setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    /** URI of the dashboard's channel. */
    public String getChannelUrl() {
        return channelUrl;
    }

    public ApptimizeOptions setChannelUrl(String channelUrl) {
        this.channelUrl = channelUrl;
        return this;
    }

    /** The level at which the library's diagnostic log writes; NONE writes nothing. */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    public ApptimizeOptions setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public enum LogLevel {
        ALL, VERBOSE, DEBUG, INFO, ERROR, NONE
    }
}
