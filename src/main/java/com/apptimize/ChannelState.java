/*
 * Six constants; the enum holds no fields or transition logic of its own.
 */
package com.apptimize;

/** The states of the dashboard channel's connection. */
enum ChannelState {
    IDLE, OPEN, STARTING, CONNECTING, DISCONNECTING, RECONNECT_PENDING
}
