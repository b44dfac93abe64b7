/*
 * Base of a change set's actions. The constructor reads type and name from the JSON when there is
 * some. Every getter, and writeJson, calls prepare first, so a missing value reads as an empty
 * string. Subclasses supply the key, the value and their own JSON form.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** An action of a change set, fired when its view starts or stops being shown: its type and the name it is tracked by. */
abstract class ActionEntry {
    private String type;
    private String name;

    ActionEntry(JSONObject json) {
        // With null JSON both fields stay null until the first getter or write fills them.
        if (json != null) {
            type = json.optString("");
            name = json.optString("");
        }
    }

    String getType() {
        prepare();
        return type;
    }

    String getName() {
        prepare();
        return name;
    }

    abstract String getKey();

    abstract String getValue();

    void writeJson(JSONObject json) throws JSONException {
        prepare();
        json.put("", type);
        json.put("", name);
    }

    abstract void toJson(JSONObject json) throws JSONException;

    /** An entry made without JSON gets an empty type and name. */
    void prepare() {
        if (type == null) {
            type = "";
        }
        if (name == null) {
            name = "";
        }
    }
}
