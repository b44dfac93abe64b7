package com.apptimize;

/** A source of view events that takes listeners. */
interface EventDelegate {
    void forward(ViewEventListener listener);
}
