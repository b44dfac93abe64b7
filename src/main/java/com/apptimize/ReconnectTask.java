/*
 * TimerTask that, when its timer fires, calls the channel's openConnection on the timer's thread.
 */
package com.apptimize;

import java.util.TimerTask;

/** Opens the channel's socket again when the reconnect delay has passed. */
class ReconnectTask extends TimerTask {
    final ChannelConnection channel;

    ReconnectTask(ChannelConnection channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        channel.openConnection();
    }
}
