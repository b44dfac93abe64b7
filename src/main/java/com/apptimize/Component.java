/*
 * Holds a copy of a selector map and matches it entry by entry against another component's map;
 * toJson writes a list of components as a JSON array of objects.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Matches a screen element (activity, popup, object or view) by the entries of its selector map. */
class Component {
    private final Map<String, Object> map;

    Component(Map<String, Object> map) {
        // Copied, so later changes to the caller's map do not alter the selector.
        this.map = new HashMap<>(map);
    }

    /** -1 when other lacks a key of this component or holds another value there, else the number of keys matched. */
    int compare(Component other, CompareOptions options) {
        int matched = 0;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Values compare by their text, so 1 and "1" match, and a key mapped to null in both
            // maps matches because both give null.
            if (!other.map.containsKey(entry.getKey())
                    || !String.valueOf(entry.getValue()).equals(String.valueOf(other.map.get(entry.getKey())))) {
                return -1;
            }
            matched++;
        }
        // An empty selector matches anything with a score of 0, and extra keys in the other
        // component never lower the score.
        return matched;
    }

    static JSONArray toJson(List<Component> components) {
        JSONArray array = new JSONArray();
        for (Component component : components) {
            array.put(new JSONObject(component.map));
        }
        return array;
    }
}
