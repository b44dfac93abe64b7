package com.apptimize;

/** Where activity lifecycle observers and view event listeners are added. */
interface LifecycleSource {
    void addEvent(ActivityObserver observer);

    void forwardEvent(ViewEventListener listener);
}
