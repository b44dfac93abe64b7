/*
 * HashMap filled at construction with the setting's key and the exception's stack trace as text.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Error report for a setting that could not be serialized.
 */
final class ErrorInfoMap extends HashMap<String, Object> {

    ErrorInfoMap(SettingsStore store, ValueInfo<?> valueInfo, JSONException exception) {
        put("", valueInfo.value().getKey());
        put("", MiscUtils.stackTraceToString(exception));
    }
}
