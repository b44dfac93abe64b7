/*
 * Adapts a ChannelConnection to DashboardChannel and receives the channel's start, stop and events
 * as an EventListener. The channel and the handler are set after construction. Until they are,
 * sends are dropped and events reach only the image loader and the state sync.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Joins the dashboard's channel and the visual editor: what the channel receives goes to the tree's delegate
 * (change sets and styles), to the image loader (image data) and to the state sync (a preview config, in force
 * until the state sync has been told of the channel's session ending twice), and what the tree reports goes out on
 * the channel.
 */
class DashboardLink implements EventListener, DashboardChannel {
    private final ImageLoader images;
    private final StateSyncManager stateSync;
    private ChannelConnection channel;
    private TreeDelegate handler;

    DashboardLink(ImageLoader images, StateSyncManager stateSync) {
        this.images = images;
        this.stateSync = stateSync;
    }

    void setChannel(ChannelConnection channel) {
        this.channel = channel;
    }

    @Override
    public void setHandler(TreeDelegate handler) {
        this.handler = handler;
    }

    @Override
    public void send(JSONObject message) {
        // Drops the message when no channel is set or the channel is disconnected, so callers need
        // no check of their own.
        if (isConnected()) {
            channel.send(message);
        }
    }

    @Override
    public boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    /** The dashboard listens now: it is sent what the current activity shows. */
    @Override
    public void onStart() {
        if (handler != null) {
            // With no handler yet, a start sends nothing, because the tree is reachable only
            // through the handler.
            handler.tree.reporter.update();
        }
    }

    @Override
    public void onStop() {
        stateSync.onRefChange();
    }

    @Override
    public void onEvent(JSONObject event) {
        // Every event reaches the image loader first, whatever else it contains.
        images.handleResponse(event);
        JSONObject config = event.optJSONObject("");
        if (config != null) {
            stateSync.applyConfigMap(JsonParser.parse(config));
        }
        if (handler != null) {
            // Styles are applied before the change set carried by the same event.
            handler.applyStyles(event.optInt(""), event.optJSONArray(""));
            handler.applyChanges(event);
        }
    }
}
