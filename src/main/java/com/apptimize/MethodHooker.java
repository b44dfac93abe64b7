package com.apptimize;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for a method-hooking engine, which a JVM can't provide: hooking is never supported, so no hook is
 * installed and none is in force. tryAcquire/release guard one reflective look-up at a time.
 */
final class MethodHooker {
    private static final AtomicBoolean busy = new AtomicBoolean();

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

    /** Without an engine the hook is not installed. */
    static void hook(Method method, ViewTreeOwner owner) {
    }

    static void finish() {
    }

    /** A tracked activity is on screen (begin) or not (end): without hooks there is nothing to switch. */
    static void begin() {
    }

    static void end() {
    }

    /** Whether hooks are in force: never, without an engine. */
    static Object status() {
        return isSupported();
    }
}
