/*
 * Concrete Config that holds a key, an untyped value and a format string, read from and written to
 * a single JSON object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A change that sets a value under a key; the format names how the value is written. */
class ConfigValue extends Config {
    private final String key;
    private final Object value;
    private final String format;

    ConfigValue(String name, String key, Object value, String format) {
        super(name);
        this.key = key;
        this.value = value;
        this.format = format;
    }

    static ConfigValue fromJson(JSONObject json) {
        // The opt getters never throw, so any object produces a ConfigValue; a missing field
        // becomes a default instead of an error.
        return new ConfigValue(json.optString(""), json.optString(""), json.opt(""), json.optString(""));
    }

    String getKey() {
        return key;
    }

    Object getValue() {
        return value;
    }

    String getFormat() {
        return format;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("", getName()).put("", key).put("", format).put("", value);
    }
}
