package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for a method-hooking engine, which a JVM can't provide. It answers that hooking is supported and
 * records each hook it is given (the method and its owner). It can't reach into the app's own calls: a run or a
 * test plays a call through call(), which runs the method and then, while hooks are in force (from begin to end),
 * tells the hooked method's owner, as an engine would. tryAcquire/release guard one reflective look-up at a time.
 */
final class MethodHooker {
    private static final AtomicBoolean busy = new AtomicBoolean();
    static final Map<Method, ViewTreeOwner> hooks = new ConcurrentHashMap<>();
    private static volatile boolean inForce;

    private MethodHooker() {
    }

    static boolean isSupported() {
        return true;
    }

    static boolean tryAcquire() {
        return busy.compareAndSet(false, true);
    }

    static void release() {
        busy.set(false);
    }

    static void hook(Method method, ViewTreeOwner owner) {
        hooks.put(method, owner);
    }

    /** The hooks given so far are installed: the stand-in holds them already. */
    static void finish() {
    }

    /** A tracked activity is on screen (begin) or not (end): the hooks are in force or not. */
    static void begin() {
        inForce = true;
    }

    static void end() {
        inForce = false;
    }

    /** The number of hooks in force. */
    static Object status() {
        return inForce ? hooks.size() : 0;
    }

    /** Plays the app's call of the method on the target; a hooked method's owner is told after it ran. */
    static Object call(Method method, Object target, Object... args) throws IllegalAccessException, InvocationTargetException {
        Object result = method.invoke(target, args);
        ViewTreeOwner owner = hooks.get(method);
        if (owner != null && inForce) {
            owner.afterCall(target, method, args, result);
        }
        return result;
    }
}
