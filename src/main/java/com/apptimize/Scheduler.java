/*
 * Links one owner object to the app's other processes. reportChecksum and record push the owner's
 * checksum and calls out through the connection manager's EventSink, and replay invokes a received
 * call on the owner by reflection. A thread-local flag marks a replay in progress, so calls the
 * owner makes while replaying are not echoed back. After a replay, the owner's checksum is
 * returned when the owner is a CacheEntry, so the caller can compare it with the sender's.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Sends an owner's registered calls and checksums to the app's other processes through the EventSink, and
 * repeats the calls that they send on the owner (as the store ConnectionManager.getStore(key) returns).
 */
class Scheduler {
    static final String TAG = Scheduler.class.getSimpleName();

    final String key;
    final Object owner;
    final Map<String, Method> methods;
    private final ConnectionManager manager;
    private final Dispatcher dispatcher;
    /**
     * Per thread, so a replay on one thread does not silence reports made on another.
     */
    private static final ThreadLocal<Boolean> replaying = new ThreadLocal<>();

    Scheduler(String key, Object owner, Map<String, Method> methods, ConnectionManager manager, Dispatcher dispatcher) {
        this.key = key;
        this.owner = owner;
        this.methods = methods;
        this.manager = manager;
        this.dispatcher = dispatcher;
    }

    /** Tells the other processes the owner's checksum, which they compare with theirs. */
    void reportChecksum(long sequence) {
        EventSink sink = sink();
        if (sink != null) {
            sink.reportEvent(key, "", sequence, new Object[0]);
        }
    }

    /** Has the other processes repeat the owner's call of the method registered as name. */
    void record(String name, long sequence, Object... args) {
        EventSink sink = sink();
        if (sink != null) {
            sink.reportValue(key, name, sequence, args);
        }
    }

    // None while a call from another process is repeated on this thread: that call is not sent back.
    private EventSink sink() {
        return manager == null || Boolean.TRUE.equals(replaying.get()) ? null : manager.sink;
    }

    CacheEntry getEntry() {
        return owner instanceof CacheEntry ? (CacheEntry) owner : null;
    }

    /** Repeats another process's call on the owner, reporting a failure; returns the owner's checksum afterwards. */
    long replay(String name, Object[] params) {
        // A name that is not registered invokes nothing, but the checksum is still returned.
        Method method = methods.get(name);
        replaying.set(Boolean.TRUE);
        try {
            if (method != null) {
                method.invoke(owner, params);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            Logger.error(TAG, "", e);
            if (dispatcher != null) {
                dispatcher.dispatch(TaskPriority.ERROR, new ExceptionMap(dispatcher, e));
            }
        } finally {
            // Removed in finally, so a failing call cannot leave this thread muted.
            replaying.remove();
        }
        CacheEntry entry = getEntry();
        // Zero for owners that are not cache entries.
        return entry == null ? 0 : entry.getChecksum();
    }
}
