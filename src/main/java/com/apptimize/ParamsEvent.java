/*
 * Event that copies a name and a parameter map from its builder and writes both into its JSON.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A named event with parameters. */
class ParamsEvent extends BaseEvent {
    private final String paramsName;
    private final Map<?, ?> params;

    protected ParamsEvent(ParamsBuilder<?> builder) {
        super(builder);
        paramsName = ParamsBuilder.nameOf(builder);
        params = ParamsBuilder.paramsOf(builder);
    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        json.put("", paramsName);
        // A null map becomes an empty JSON object, so the parameters field is always present.
        json.put("", params == null ? new JSONObject() : new JSONObject(params));
    }
}
