/*
 * Subclasses implement onStart and onStop, and the calling code decides when each one runs.
 */
package com.apptimize;

/** A part that is started and stopped with its owner. */
public abstract class LifecycleBase {
    public abstract void onStart();

    public abstract void onStop();
}
