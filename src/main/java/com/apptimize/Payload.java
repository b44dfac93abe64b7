/*
 * Rule node holding a key and a list of named values parsed from its JSON, while the parent Filter
 * handles its rules. Visitors see it as an ActivityFilter. Its children are the parent's children
 * followed by the values, and it writes the values back as a JSON array.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A rollout rule: under its key, the values it gives everyone its rules let in. */
class Payload extends Filter implements ActivityFilter {
    private final String key;
    private final List<NamedValue> namedValues;

    Payload(String key, JSONObject json, ClientConfig config) throws JSONException {
        super(json, config);
        this.key = key;
        // optJSONArray gives null when the field is absent, and that null is passed on as is.
        namedValues = namedValues(json.optJSONArray(""), config);
    }

    String getKey() {
        return key;
    }

    List<NamedValue> getNamedValues() {
        return namedValues;
    }

    @Override
    public boolean matches(ElementVisitor visitor) {
        // The cast selects the visit(ActivityFilter) overload over the ones for its other types.
        return visitor.visit((ActivityFilter) this);
    }

    @Override
    public List<TreeNode> getChildren() {
        // The values are appended to the list that super returns, so that list must be a fresh,
        // modifiable one.
        List<TreeNode> children = super.getChildren();
        children.addAll(namedValues);
        return children;
    }

    @Override
    void writeJson(JSONObject json) throws JSONException {
        super.writeJson(json);
        json.put("", NamedValue.toJsonArray(namedValues));
    }
}
