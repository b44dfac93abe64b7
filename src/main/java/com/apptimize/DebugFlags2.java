package com.apptimize;

/** A unit of work run on a thread, an executor or a handler; also holds two opaque flags. */
public abstract class DebugFlags2 implements Runnable {
    static boolean enabled;
    static boolean flag;
}
