package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The gate for method hooks on framework classes. This build carries no hooking engine, so hooking is never
 * supported and the hooks asked for are only recorded. tryAcquire/release guard one reflective look-up at a time.
 */
final class MethodHooker {
    private static final Map<Method, ViewTreeOwner> hooks = new HashMap<>();
    private static final AtomicBoolean busy = new AtomicBoolean();
    private static boolean installed;
    private static boolean tracking;

    private MethodHooker() {
    }

    static boolean isSupported() {
        return false;
    }

    static boolean tryAcquire() {
        return busy.compareAndSet(false, true);
    }

    static void release() {
        busy.set(false);
    }

    static synchronized void hook(Method method, ViewTreeOwner owner) {
        hooks.put(method, owner);
    }

    /** The hooks are installed. */
    static synchronized void finish() {
        installed = true;
    }

    /** A tracked activity is on screen (begin) or not (end). */
    static synchronized void begin() {
        tracking = true;
    }

    static synchronized void end() {
        tracking = false;
    }

    /** Whether hooks are in force: supported, installed and tracking. */
    static synchronized Object status() {
        return isSupported() && installed && tracking && !hooks.isEmpty();
    }
}
