/*
 * Pairs a stored variant id with its Experiment, both read from one JSON object by fromJson.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A stored enrollment: the variant id and the experiment (test) it belongs to. */
class Assignment {
    private static final String key = "";

    final String variantId;
    final Experiment test;

    Assignment(String variantId, Experiment test) {
        this.variantId = variantId;
        this.test = test;
    }

    static Assignment fromJson(JSONObject json) throws JSONException {
        // getJSONObject throws JSONException when the entry is missing or is not an object, while
        // optString never throws.
        return new Assignment(json.optString(key), Experiment.fromJson(json.getJSONObject(key), null));
    }
}
