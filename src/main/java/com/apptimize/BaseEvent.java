/*
 * Immutable event base: the constructor copies every field from a builder, the static read helpers
 * pull single values back out of JSON, and toJson writes the common fields before a subclass adds
 * its own through writeExtras. toLabelJson writes only the type label plus whatever writeTo adds.
 * writeTo defaults to writeExtras, so a subclass can override writeTo to change the label form
 * without touching the full form. prefixTypes maps each key namespace prefix to its variable kind.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for events that serialize to JSON.
 */
public abstract class BaseEvent {

    private static final String tag = BaseEvent.class.getSimpleName();

    public final EventKind type;
    public final String name;
    public final long time;
    private final long startTime;
    private final long endTime;
    private final long durationMs;
    private final long delayMs;
    private final Map<String, Object> properties;

    public static long readTimestamp(JSONObject json) throws JSONException {
        return json.getLong("");
    }

    static long readDuration(JSONObject json) throws JSONException {
        return json.getLong("");
    }

    static Map<String, Object> readProperties(JSONObject json) {
        JSONObject properties = json.optJSONObject("");
        // A missing or non-object value yields a new empty mutable map, so callers never receive
        // null.
        return properties != null ? JsonParser.toMap(properties) : new HashMap<String, Object>();
    }

    public static String readName(JSONObject json) {
        String name = json.optString("");
        // optString returns an empty string for a missing key, so an empty name becomes null,
        // matching how toJson omits empty names.
        if (name != null && name.length() == 0) {
            return null;
        }
        return name;
    }

    public static boolean strictMode;

    public static void removeKeyFromAll(List<JSONObject> jsonList) {
        String key = "";

        for (JSONObject json : jsonList) {
            json.remove(key);

            // With strictMode set, the loop stops after the first object, so only that object
            // loses the key.
            if (strictMode) {
                break;
            }
        }
    }

    /**
     * Serialize into a JSON object.
     * @return the JSON representation
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", time);
        json.put("", startTime);
        json.put("", endTime);
        json.put("", durationMs);
        json.put("", delayMs);
        json.put("", new JSONObject(properties));
        json.put("", type.getLabel());

        // Null or empty names are left out of the JSON entirely.
        if (name != null && name.length() > 0) {
            json.put("", name);
        }

        // Subclass fields are written last, so a subclass that puts an existing key replaces the
        // common value.
        writeExtras(json);

        return json;
    }

    public JSONObject toLabelJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", type.getLabel());
        writeTo(json);
        return json;
    }

    protected abstract void writeExtras(JSONObject json) throws JSONException;

    protected void writeTo(JSONObject json) throws JSONException {
        writeExtras(json);
    }

    protected BaseEvent(BuilderBase<?, ?> builder) {
        type = builder.owner;
        name = builder.name;
        time = builder.time;
        startTime = builder.startTime;
        endTime = builder.endTime;
        durationMs = builder.durationMs;
        delayMs = builder.delayMs;
        // The builder's map is copied and then wrapped, so later builder changes do not reach the
        // event and callers cannot modify it.
        properties = Collections.unmodifiableMap(new HashMap<>(builder.properties));
    }

    public static final Map<String, VariableKey> prefixTypes = new HashMap<>();
    static {
        prefixTypes.put(KeyNamespace.STRING.getPrefix(), VariableKey.STRING);
        prefixTypes.put(KeyNamespace.BOOLEAN.getPrefix(), VariableKey.BOOLEAN);
        prefixTypes.put(KeyNamespace.INTEGER.getPrefix(), VariableKey.INTEGER);
        prefixTypes.put(KeyNamespace.DOUBLE.getPrefix(), VariableKey.DOUBLE);
        prefixTypes.put(KeyNamespace.ARRAY.getPrefix(), VariableKey.ARRAY);
    }
}
