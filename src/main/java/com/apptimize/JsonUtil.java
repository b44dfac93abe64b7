/*
 * Normalises values to the shapes JSON reading produces, either by a full text round trip or by
 * converting JSON objects and arrays into maps and lists through JsonParser.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/** Normalises values to what they read back as after a trip through JSON. */
final class JsonUtil {
    private JsonUtil() {
    }

    /** A deep copy of the map as it reads back from JSON. */
    static Map<Object, Object> parse(Map<Object, Object> map) throws JSONException {
        // Serialising to text and parsing back yields new maps and lists, with values as a JSON
        // read gives them; for example, an Object[] value comes back as a List.
        return JsonParser.parse(new JSONObject(JsonParser.toJsonObject(map).toString()));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> toMap(JSONObject json) {
        return (Map<String, Object>) JsonParser.toMap(json);
    }

    /** JSON objects and arrays as maps and lists, all the way down; other values as they are. */
    static Object parse(Object value) {
        if (value instanceof JSONObject) {
            return JsonParser.toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return JsonParser.toList((JSONArray) value);
        }
        return value;
    }
}
