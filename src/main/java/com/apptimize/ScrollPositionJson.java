/*
 * Writes a view's scroll offsets, read by getScrollX and then getScrollY, into this JSON object at
 * construction, and keeps the tracker and view as fields.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class ScrollPositionJson extends JSONObject {
    final ViewTracker tracker;
    final View view;

    /**
     * Any JSONException from put propagates out of the constructor.
     */
    ScrollPositionJson(ViewTracker tracker, View view) throws JSONException {
        this.tracker = tracker;
        this.view = view;
        this.put("", view.getScrollX());
        this.put("", view.getScrollY());
    }
}
