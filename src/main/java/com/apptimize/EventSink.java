/*
 * Abstract sink, also an ActionDispatcher, that carries events, checksum reports and sync requests
 * from this process toward the app's other processes; subclasses decide how they travel.
 */
package com.apptimize;

/** Where this process sends what the app's other processes must mirror. */
abstract class EventSink implements ActionDispatcher {
    abstract int getPid();

    abstract void bind();

    /** A checksum check of the state kept under key. */
    abstract void reportEvent(String key, String event, long sequence, Object[] params);

    /** A call of the method registered as event under key, to be repeated in the other processes. */
    abstract void reportValue(String key, String event, long sequence, Object[] params);

    abstract void setListener(PollListener listener);

    abstract void requestSync();

    abstract void flush();

    abstract void close();
}
