package com.apptimize;

import org.json.JSONObject;

/**
 * Joins the dashboard's channel and the visual editor: what the channel receives goes to the tree's delegate
 * (change sets) and to the image loader (image data), and what the tree reports goes out on the channel.
 */
class DashboardLink implements EventListener, VariableFactory {
    private final StringUtils images;
    private ChannelConnection channel;
    private TreeDelegate handler;

    DashboardLink(StringUtils images) {
        this.images = images;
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
        if (channel != null && channel.isConnected()) {
            channel.send(message);
        }
    }

    /** The dashboard listens now: it is sent what the current activity shows. */
    @Override
    public void onStart() {
        if (handler != null) {
            handler.tree.reporter.update();
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onEvent(JSONObject event) {
        images.handleResponse(event);
        if (handler != null) {
            handler.applyChanges(event);
        }
    }
}
