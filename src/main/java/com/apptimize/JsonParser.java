/*
 * Converts between org.json values and plain Java collections in both directions, recursing
 * through any nesting. On reading, toMap and toList send every value through fromJson, which turns
 * JSONObject into HashMap, JSONArray into ArrayList and JSONObject.NULL into null. On writing,
 * toJsonObject and toJsonArray send every value through toJsonValue, which turns maps, collections
 * and object arrays back into JSON and null into JSONObject.NULL. toJson stands apart: it writes a
 * map of string sets as arrays, and it logs failures instead of throwing them.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Turns JSON into maps and lists and back, all the way down. */
final class JsonParser {
    private JsonParser() {
    }

    /**
     * Builds a new HashMap key by key, so nested objects come back as maps and nested arrays as
     * lists at every depth.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static Map toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(json.opt(key)));
        }
        return map;
    }

    /**
     * Returns the same map as toMap, only typed; the cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    static Map<Object, Object> parse(JSONObject json) {
        return (Map<Object, Object>) toMap(json);
    }

    static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.opt(i)));
        }
        return list;
    }

    /**
     * String.valueOf turns every key into text, so a null key becomes "null", and keys 1 and "1"
     * land on the same entry, where the later one wins.
     */
    static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
        }
        return json;
    }

    static JSONArray toJsonArray(Collection<?> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object item : list) {
            array.put(toJsonValue(item));
        }
        return array;
    }

    static JSONObject toJson(Map<String, Set<String>> sets) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Set<String>> entry : sets.entrySet()) {
            try {
                // A key whose put fails is logged and left out, while the other keys are still
                // written.
                json.put(entry.getKey(), new JSONArray(entry.getValue()));
            } catch (JSONException e) {
                Logger.error(JsonParser.class.getSimpleName(), "", e);
            }
        }
        return json;
    }

    private static Object fromJson(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // JSON null comes back as Java null, so maps and lists hold null rather than the NULL
        // sentinel.
        return value == JSONObject.NULL ? null : value;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof Map) {
            return toJsonObject((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return toJsonArray((Collection<?>) value);
        }
        // Only Object[] arrays are turned into JSON arrays; a primitive array is not an Object[]
        // and passes through unchanged.
        if (value instanceof Object[]) {
            return toJsonArray(java.util.Arrays.asList((Object[]) value));
        }
        // Null becomes JSONObject.NULL because JSONObject.put with a null value removes the key
        // instead of storing it.
        return value == null ? JSONObject.NULL : value;
    }
}
