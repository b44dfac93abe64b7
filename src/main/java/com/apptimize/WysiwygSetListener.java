/*
 * Applies a stored JSON configuration to each activity it is given, by calling applyConfig on the
 * tree reached through the delegate.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class WysiwygSetListener extends BaseActivityListener {
    final TreeDelegate delegate;
    final JSONObject setWysiwygData;

    WysiwygSetListener(TreeDelegate delegate, JSONObject setWysiwygData) {
        this.delegate = delegate;
        this.setWysiwygData = setWysiwygData;
    }

    @Override
    public void onActivity(Activity activity) {
        // The same JSON object is passed on every call.
        delegate.tree.applyConfig(activity, setWysiwygData);
    }
}
