/*
 * An event that copies the key, variable type and optional extras map from its builder when built,
 * and adds them to the base event's JSON in writeExtras.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event about a dynamic variable: its key, its type and extra values.
 */
class VariableEvent extends BaseEvent {
    private final String key;
    private final VariableKey variableKey;
    private final Map<String, Object> extras;

    VariableEvent(VariableBuilder<?> builder) {
        super(builder);
        key = builder.key;
        variableKey = builder.getVariableKey();
        extras = builder.extras;
    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        json.put("", key);
        json.put("", variableKey);
        // With no extras the nested object is left out entirely.
        if (extras != null) {
            json.put("", new JSONObject(extras));
        }
    }
}
