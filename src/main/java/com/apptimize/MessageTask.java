/*
 * A Completion that routes one service Message to the handler's ServiceClient according to its
 * what code.
 */
package com.apptimize;

import android.os.Message;

/** Handles what the service sends to ServiceClient: checks (1), the handshake's answer (2) and values (3). */
class MessageTask extends Completion {
    final MessageHandler handler;
    final Message msg;

    MessageTask(MessageHandler handler, Message msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        ServiceClient client = handler.serviceClient;
        if (msg.what == 1) {
            client.onScheduleCheck(msg);
        } else if (msg.what == 2) {
            // The listener is called only when one is set; otherwise only the sync request is
            // made.
            client.requestSync(); // shaken hands: the service sends its checks
            if (client.listener != null) {
                client.listener.onPoll();
            }
        } else if (msg.what == 3) {
            // A what value other than 1, 2 or 3 is ignored.
            client.handleValueReport(msg);
        }
    }
}
