/*
 * Persists an ExperimentManager's state as JSON. getPayload converts the state to a map and then
 * to a JSON object. handleResponse parses the stored JSON back through Results.fromMap with the
 * client config and replaces the manager's state.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves and restores the experiment state of an {@link ExperimentManager}.
 */
class SettingsLoadHandler extends StoredSetting<JSONObject> {
    static final String TAG = SettingsLoadHandler.class.getSimpleName();
    final ExperimentManager manager;
    final ClientConfig config;

    SettingsLoadHandler(ExperimentManager manager, ClientConfig config) {
        this.manager = manager;
        this.config = config;
    }

    @Override
    public String getKey() {
        return "";
    }

    @Override
    public JSONObject getPayload() throws JSONException {
        return JsonParser.toJsonObject(manager.state.toMap());
    }

    @Override
    public void handleResponse(JSONObject json) {
        // A null response leaves the current state in place.
        if (json != null) {
            manager.state = Results.fromMap(JsonParser.parse(json), config);
        }
    }
}
