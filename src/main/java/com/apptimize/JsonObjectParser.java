package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of JSON Object parser. Doing simple {@link JSONObject} constructing without
 * modifying parsed data.
 */
final class JsonObjectParser implements Parser<JSONObject> {

    @Override
    public JSONObject parse(final String jsonString) throws JSONException {
        return new JSONObject(jsonString);
    }
}
