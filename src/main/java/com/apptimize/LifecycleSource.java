/*
 * Implementations accept observers of activity lifecycle events and listeners for view events.
 */
package com.apptimize;

/** Where activity lifecycle observers and view event listeners are added. */
interface LifecycleSource {
    void addObserver(ActivityObserver observer);

    void addViewEventListener(ViewEventListener listener);
}
