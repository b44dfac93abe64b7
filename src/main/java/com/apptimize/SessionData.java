/*
 * A mutable holder for a visual-editing session, plus a shared static counter.
 */
package com.apptimize;

/** A visual-editing session: its root's state, id and name. */
class SessionData {
    static int counter;
    ComponentRoot state;
    Object sessionId;
    String name;
}
