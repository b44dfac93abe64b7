/*
 * One-method callback interface; implementations get no details of the change.
 */
package com.apptimize;

/** Told on the main thread that the experiments were processed anew. */
interface Watcher {
    void notifyChange();
}
