/*
 * Base of the named changes that a ConfigParser groups; each subclass supplies its own JSON form
 * through toJson.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One change of a ConfigParser, by name. */
abstract class Config {
    private final String name;

    Config(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    abstract JSONObject toJson() throws JSONException;
}
