/*
 * Builds the shared pieces the library's parts read: the application context, the environment, a
 * dispatcher that reports through the inherited error reporter, a clock, session info and the
 * enabled state. The superclass gets settings made from the options and a new poller.
 */
package com.apptimize;

import android.content.Context;

/** Everything a part of the library needs from the app and the platform, made once by the start. */
public class ClientConfig extends AppEnvironment {
    private final Context context;
    private final ClientEnvironment environment;
    private final Dispatcher dispatcher;
    private final Clock clock = new Clock();
    private final SessionInfo sessionInfo = new SessionInfo();
    private final ClientState state = new ClientState();

    ClientConfig(Context context, ApptimizeOptions options) {
        super(new ClientSettings(options), new Poller());
        // The application context is kept, so the config never holds the starting activity.
        this.context = context.getApplicationContext();
        // The environment calls getContext in its own constructor, so the context must be assigned
        // before this line.
        this.environment = new ClientEnvironment(this);
        // getErrorReporter belongs to the superclass, which is constructed first, so it is ready
        // here.
        this.dispatcher = new Dispatcher(getErrorReporter());
    }

    Context getContext() {
        return context;
    }

    ClientEnvironment getEnvironment() {
        return environment;
    }

    Dispatcher getDispatcher() {
        return dispatcher;
    }

    Clock getClock() {
        return clock;
    }

    SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    ClientState getState() {
        return state;
    }
}
