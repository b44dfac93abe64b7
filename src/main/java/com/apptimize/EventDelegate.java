/*
 * Single-method interface that hands a ViewEventListener to its source.
 */
package com.apptimize;

/** A source of view events that takes listeners: the hooks (ViewHooks). */
interface EventDelegate {
    void forward(ViewEventListener listener);
}
