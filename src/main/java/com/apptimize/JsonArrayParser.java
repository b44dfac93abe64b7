/*
 * Parses a string into a JSONArray. On malformed text the JSONArray constructor throws
 * JSONException, which parse passes on.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

final class JsonArrayParser implements Parser<JSONArray> {

    @Override
    public JSONArray parse(final String jsonString) throws JSONException {
        return new JSONArray(jsonString);
    }
}
