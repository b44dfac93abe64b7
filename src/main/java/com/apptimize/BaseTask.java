/*
 * Subclasses supply run; the two static booleans are shared by every task.
 */
package com.apptimize;

/** A unit of work run on a thread, an executor or a handler; also holds two opaque flags. */
public abstract class BaseTask implements Runnable {
    static boolean enabled;
    static boolean flag;
}
