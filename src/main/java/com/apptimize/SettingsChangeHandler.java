package com.apptimize;

import org.json.JSONObject;

/**
 * Restores the experiment state of an {@link ExperimentManager} from the older store; the older store is deleted on
 * the next save.
 */
final class SettingsChangeHandler extends SyncTask2<JSONObject> {
    final ExperimentManager manager;
    final ClientConfig config;

    SettingsChangeHandler(ExperimentManager manager, ClientConfig config) {
        this.manager = manager;
        this.config = config;
    }

    @Override
    public String getKey() {
        return "";
    }

    @Override
    public JSONObject getPayload() {
        return null;
    }

    @Override
    public void handleResponse(JSONObject json) {
        if (json != null) {
            manager.state = Results.fromMap(JsonParser.parse(json), config);
        }
    }

    @Override
    public boolean isRemoved() {
        return true;
    }
}
