/*
 * Gives a task a fixed reference to one ClientState.
 */
package com.apptimize;

/** Holds the client's on/off state for the task that turns it back on. */
class ConfigHolder {
    final ClientState owner;

    ConfigHolder(ClientState owner) {
        this.owner = owner;
    }
}
