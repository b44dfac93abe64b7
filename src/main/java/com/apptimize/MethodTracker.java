/*
 * Interface for recording Method objects and their invocations with a line and a boolean, plus
 * init with a Context, enabled and running queries, and reset.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

public interface MethodTracker {

    String getTag();

    boolean isEnabled();

    void recordInvocation(Method method, int line, boolean value);

    void recordMethod(Method method);

    boolean init(Context context, boolean test);

    boolean isRunning();

    void reset();

}
