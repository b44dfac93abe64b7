/*
 * Interface that pairs outgoing messages with the handler for incoming ones; send depends on the
 * connection check.
 */
package com.apptimize;

import org.json.JSONObject;

/** The dashboard's side of the visual editor: it hands the tree's delegate the dashboard's messages and sends the tree's reports. */
interface DashboardChannel {
    void setHandler(TreeDelegate handler);

    void send(JSONObject message);

    /** Whether a dashboard listens now: what is sent otherwise is dropped. */
    boolean isConnected();
}
