/*
 * Implemented by parents of view nodes, which hand children the shared SessionState and a fresh
 * component path on each call.
 */
package com.apptimize;

import java.util.List;

/** Something view nodes hang under: it hands them the session state and the path of components above them. */
interface Trackable {
    SessionState getState();

    /** A new list each call: the caller may add to it. */
    List<Component> getPath();
}
