/*
 * Turns the app's screens and image needs into JSON messages for the dashboard and sends them over
 * its channel. update and track hand the runner listener objects built around this reporter.
 * reportActivity sends a description and then, when it can, a screenshot. request asks for an
 * image, and the answer goes to ImageLoader. Every message passes through report, which drops it
 * when there is no channel.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Sends the dashboard what the tree shows (the current activity's description and screenshot) and asks it for images. */
class EventReporter {
    static final String TAG = EventReporter.class.getSimpleName();
    private final ComponentTree tree;
    private final DashboardChannel channel;
    private final ActivityRunner dispatcher;
    /**
     * One compressor per reporter, reused for every screenshot.
     */
    private final ImageCompressor compressor = new ImageCompressor();
    /**
     * Null until setMetadata runs; JSONObject.put with a null value stores nothing, so until then
     * descriptions carry no metadata entry.
     */
    private String metadata;

    EventReporter(ComponentTree tree, DashboardChannel channel, ClientSettings settings, ActivityRunner dispatcher) {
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

    /** Tells the dashboard, when one listens, which activity came to the front. */
    void track() {
        if (channel != null) {
            dispatcher.dispatchCallback(new ActivityStartListener(this));
        }
    }

    /** Sends the activity's description, then, while a dashboard listens, its screenshot once its root view has a size. */
    void reportActivity(Activity activity) {
        // A JSONException is only logged: the entries put before it are still sent.
        JSONObject json = new JSONObject();
        try {
            json.put("", metadata);
            json.put("", tree.viewProxies.getViewTreeHook().toJson());
            json.put("", tree.describeActivity(activity));
        } catch (JSONException e) {
            Logger.error(TAG, "", e);
        }
        report(json);
        View root = ViewUtils.getRootView(activity);
        // Bitmap.createBitmap rejects a zero width or height, so a root that has not been laid out
        // yet gets no screenshot.
        if (channel.isConnected() && root.getWidth() > 0 && root.getHeight() > 0) {
            report(screenshot(root));
        }
    }

    /** The root view drawn and compressed: the scale, the bounds (left, top, right, bottom) and the JPEG's bytes in Base64. */
    private JSONObject screenshot(View root) {
        // A full-size ARGB_8888 copy of the root, filled by asking the view tree to draw itself
        // onto it.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(shot));
        CaptureState capture = compressor.prepareImage(shot, true);
        Rect bounds = capture.bounds;
        JSONObject json = new JSONObject();
        try {
            json.put("", capture.scale);
            json.put("", new JSONArray().put(bounds.left).put(bounds.top).put(bounds.right).put(bounds.bottom));
            // NO_WRAP keeps the Base64 text on one line, with no newline characters inside the
            // JSON string.
            json.put("", Base64.encodeToString(capture.buffer.toByteArray(), Base64.NO_WRAP));
        } catch (JSONException e) {
            Logger.error(TAG, "", e);
        }
        return json;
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

    /**
     * Every message goes out here; with no channel it is silently dropped.
     */
    void report(JSONObject json) {
        if (channel != null) {
            channel.send(json);
        }
    }

    /** Asks the dashboard for the data of an image a change set names; ImageLoader.handleResponse takes the answer. */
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
