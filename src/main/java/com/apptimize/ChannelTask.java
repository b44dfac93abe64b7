/*
 * A Runnable holding the channel, and each run calls its openConnection once.
 */
package com.apptimize;

/** Opens the channel's socket (run by the channel's delayed task once polling finds it starting). */
class ChannelTask implements Runnable {
    final ChannelConnection channel;

    ChannelTask(ChannelConnection channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        channel.openConnection();
    }
}
