/*
 * Holds the services several parts use: the task factory, timers and error reporter are made with
 * the holder, while settings and the poller come from its caller, and each getter returns the same
 * instance on every call.
 */
package com.apptimize;

/** The platform services the library's parts share: timers, settings, error reports and the channel's poller. */
class AppEnvironment {
    private final TaskFactory taskFactory = new TaskFactory();
    private final Timers timers = new Timers();
    private final ClientSettings settings;
    private final ErrorReporter errorReporter = new ErrorReporter();
    private final Poller poller;

    AppEnvironment(ClientSettings settings, Poller poller) {
        this.settings = settings;
        this.poller = poller;
    }

    TaskFactory getTaskFactory() {
        return taskFactory;
    }

    Timers getTimers() {
        return timers;
    }

    ClientSettings getSettings() {
        return settings;
    }

    ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    Poller getPoller() {
        return poller;
    }
}
