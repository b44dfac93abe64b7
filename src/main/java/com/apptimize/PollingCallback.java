/*
 * Poll listener that, under the channel's lock, schedules the connect task with no delay while the
 * channel is in STARTING.
 */
package com.apptimize;

/** The channel's poll: while the channel is starting, each tick has its delayed task open the socket. */
class PollingCallback implements PollListener {
    final ChannelConnection channel;

    PollingCallback(ChannelConnection channel) {
        this.channel = channel;
    }

    @Override
    public void onPoll() {
        synchronized (channel) {
            // The state check and the scheduling share one lock, so a channel that left STARTING
            // is seen before anything is scheduled.
            if (channel.state == ChannelState.STARTING) {
                channel.connectTask.scheduleIn(0L);
            }
        }
    }
}
