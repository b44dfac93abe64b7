/*
 * Callback with no arguments or result; Poller calls it from its scheduler's thread.
 */
package com.apptimize;

/** Told when a connection can be used: each poll of the channel's poller, or the service's answer to a handshake. */
interface PollListener {
    void onPoll();
}
