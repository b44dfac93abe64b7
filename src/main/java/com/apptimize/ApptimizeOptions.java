package com.apptimize;

/** What the app tells the start: the device's name and where the servers are. */
public class ApptimizeOptions {
    private String deviceName;
    private String serverUrl;
    private String channelUrl;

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

    public enum LogLevel {
        ALL, VERBOSE, DEBUG, INFO, ERROR, NONE
    }
}
