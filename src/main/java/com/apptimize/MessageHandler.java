package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives messages on the given Looper's thread and hands each one to TaskRunner as a
 * MessageTask. The task carries this handler and the message, and the run is tagged with the
 * client's log tag.
 */
class MessageHandler extends Handler {
    final ServiceClient serviceClient;

    MessageHandler(ServiceClient serviceClient, Looper looper) {
        super(looper);
        this.serviceClient = serviceClient;
    }

    @Override
    public void handleMessage(final Message msg) {
        TaskRunner.run(ServiceClient.logTag, new MessageTask(this, msg));
    }
}
