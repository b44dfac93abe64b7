/*
 * Base for the leaves of the metadata tree: visitors see a leaf through visit(NamedValue), a leaf
 * has no children, and lists of leaves serialize to a JSON array of each one's toJson().
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A named value of the metadata (a variable a variant or rollout sets); leaf of the tree. */
abstract class NamedValue implements DrawableFilter, Event {

    /** The value an object describes: a StringAttribute with its key, value and tracking flag. */
    static NamedValue parse(JSONObject json, ClientConfig config) {
        return new StringAttribute(json.optString(""), json.optString(""), json.optBoolean(""), null, null);
    }

    static JSONArray toJsonArray(List<NamedValue> namedValues) {
        JSONArray array = new JSONArray();
        for (NamedValue namedValue : namedValues) {
            // The array keeps the list's order.
            array.put(namedValue.toJson());
        }
        return array;
    }

    abstract JSONObject toJson();

    @Override
    public boolean matches(ElementVisitor visitor) {
        // The result is whatever the visitor returns for this node.
        return visitor.visit(this);
    }

    @Override
    public List<TreeNode> getChildren() {
        // The list is shared and immutable, so callers must not add to it.
        return Collections.emptyList();
    }
}
