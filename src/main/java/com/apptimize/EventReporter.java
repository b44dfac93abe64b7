package com.apptimize;

import android.app.Activity;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends the dashboard what the tree shows (the current activity's description) and asks it for images. */
class EventReporter {
    static final String TAG = EventReporter.class.getSimpleName();
    private final ComponentTree tree;
    private final VariableFactory channel;
    private final ActivityRunner dispatcher;
    private String metadata;

    EventReporter(ComponentTree tree, VariableFactory channel, ClientSettings settings, ActivityRunner dispatcher) {
        this.tree = tree;
        this.channel = channel;
        this.dispatcher = dispatcher;
    }

    /** The metadata of the change set in force, sent with each description. */
    void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    /** Sends the current activity's description again, when a dashboard listens. */
    void update() {
        if (channel != null) {
            dispatcher.dispatchCallback(new ActivityResumeListener(this));
        }
    }

    void reportActivity(Activity activity) {
        JSONObject json = new JSONObject();
        try {
            json.put("", metadata);
            json.put("", tree.viewProxies.getViewTreeHook().toJson());
            json.put("", tree.describeActivity(activity));
        } catch (JSONException e) {
            Logger.error(TAG, "", e);
        }
        report(json);
    }

    /** Tells the dashboard which activity started. */
    static void trackActivity(EventReporter reporter, Activity activity) {
        JSONObject json = new JSONObject();
        try {
            json.put("", activity.getClass().getName());
        } catch (JSONException e) {
            Logger.error(TAG, "", e);
        }
        reporter.report(json);
    }

    void report(JSONObject json) {
        if (channel != null) {
            channel.send(json);
        }
    }

    /** Asks the dashboard for the data of an image a change set names; StringUtils.handleResponse takes the answer. */
    void request(URI uri) {
        JSONObject json = new JSONObject();
        try {
            json.put("", uri.toString());
        } catch (JSONException e) {
            Logger.error(TAG, "", e);
        }
        report(json);
    }
}
