/*
 * Base class for the rule-gated nodes of the metadata tree. The constructor reads two rule lists
 * and a config from JSON, and writeJson writes the same three back. toJson wraps writeJson, so
 * subclasses such as Experiment only extend writeJson. matches and getChildren let visitors walk
 * the node, with the config as its only child.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of the metadata tree gated by rules: it applies when any of its any-rules matches, or all of its
 * all-rules do; its config holds the changes it makes. Experiments, samples and payloads are filters too.
 */
class Filter implements PendingSource, Event {
    private final List<Rule> anyRules;
    private final List<Rule> allRules;
    private final ConfigParser config;

    Filter(JSONObject json, ClientConfig clientConfig) throws JSONException {
        // Either list may be absent from the JSON; rules then yields an empty list.
        anyRules = rules(json.optJSONArray(""), clientConfig);
        allRules = rules(json.optJSONArray(""), clientConfig);
        config = ConfigParser.fromJson(json.optJSONObject(""));
    }

    /** The rules of a JSON array's objects; other values are skipped. */
    static List<Rule> rules(JSONArray array, ClientConfig clientConfig) throws JSONException {
        List<Rule> rules = new ArrayList<Rule>();
        // A null array gives an empty list; a JSONException from Rule.fromJson isn't caught and
        // aborts building the whole filter.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                rules.add(Rule.fromJson(json, clientConfig));
            }
        }
        return rules;
    }

    /** The named values of a JSON array's objects; other values are skipped. */
    static List<NamedValue> namedValues(JSONArray array, ClientConfig clientConfig) {
        List<NamedValue> namedValues = new ArrayList<NamedValue>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                namedValues.add(NamedValue.parse(json, clientConfig));
            }
        }
        return namedValues;
    }

    /** The keys of an id-keyed object that are ids and hold objects. */
    static List<String> ids(JSONObject map) {
        List<String> ids = new ArrayList<String>();
        if (map == null) {
            return ids;
        }
        for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // For {"5": {...}, "x": {...}, "6": 1}, only "5" is kept.
            if (map.optJSONObject(key) != null && idOf(key) != null) {
                ids.add(key);
            }
        }
        return ids;
    }

    /**
     * Null for any key that Long.valueOf rejects, including numbers beyond the range of a long.
     */
    static Long idOf(String key) {
        try {
            return Long.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public List<Rule> getAnyRules() {
        return anyRules;
    }

    @Override
    public List<Rule> getAllRules() {
        return allRules;
    }

    public ConfigParser getConfig() {
        return config;
    }

    @Override
    public boolean matches(ElementVisitor visitor) {
        // Double dispatch: the visitor's overload for Filter runs, and subclasses override this to
        // reach their own overload.
        return visitor.visit(this);
    }

    @Override
    public List<TreeNode> getChildren() {
        // A new list on each call, so callers and subclasses may add to it freely.
        List<TreeNode> children = new ArrayList<TreeNode>();
        children.add(config);
        return children;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        writeJson(json);
        return json;
    }

    /**
     * Subclasses call this first and then add their own fields to the same object.
     */
    void writeJson(JSONObject json) throws JSONException {
        json.put("", Rule.toJsonArray(anyRules));
        json.put("", Rule.toJsonArray(allRules));
        json.put("", config.toJson());
    }
}
