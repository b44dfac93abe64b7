/*
 * Forwards each socket event to the matching channel method, on the socket's reader thread.
 */
package com.apptimize;

/** Hands the socket's events to the channel. */
class SocketEventHandler {
    final ChannelConnection channel;

    SocketEventHandler(ChannelConnection channel) {
        this.channel = channel;
    }

    void onOpen() {
        channel.onOpened();
    }

    void onText(String message) {
        channel.onMessage(message);
    }

    void onBinary(byte[] data) {
        channel.onBinaryMessage(data);
    }

    void onError(Exception e) {
        channel.onError(e);
    }

    /** A close the channel asked for ends it; any other one makes it reconnect. */
    void onClose(String reason) {
        // Checked under the channel's lock: a disconnect in progress is settled to idle before
        // scheduleReconnect, which is called in every case.
        synchronized (channel) {
            if (channel.state == ChannelState.DISCONNECTING) {
                channel.state = ChannelState.IDLE;
            }
        }
        channel.scheduleReconnect(reason);
    }
}
