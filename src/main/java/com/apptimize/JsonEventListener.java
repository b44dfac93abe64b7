/*
 * Callback interface for SDK lifecycle notifications; most carry a JSONObject payload, while
 * onFlush and onReset take no arguments.
 */
package com.apptimize;

import org.json.JSONObject;

public interface JsonEventListener {
    void onConfigLoaded(JSONObject json);

    void onEventRecorded(JSONObject json);

    void onExperimentsUpdated(JSONObject json);

    void onFlush();

    void onReset();

    void onResponse(JSONObject json);

    void onSettingsChanged(JSONObject json);

    void onUserUpdated(JSONObject json);
}
