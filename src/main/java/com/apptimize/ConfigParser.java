/*
 * Groups a list of Config changes into one metadata action, and reads and writes that group as
 * JSON. parse and parseList turn an array of objects into groups; parseList wraps JSON errors as
 * ConfigFailure, and toJsonArray does the reverse. flatten merges several groups into one list of
 * changes. As a tree node it has no children, and matches hands the node itself to the visitor.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A set of changes (configs) that a node of the metadata, or the dashboard's preview, applies. */
class ConfigParser implements Action {
    static boolean flag;

    private final List<Config> configs;

    ConfigParser(List<Config> configs) {
        this.configs = configs;
    }

    /** The changes an object lists (an empty set for null); values other than objects are skipped. */
    static ConfigParser fromJson(JSONObject json) {
        List<Config> configs = new ArrayList<Config>();
        JSONArray array = json != null ? json.optJSONArray("") : null;
        // The null check sits in the loop condition, so a missing array simply gives zero
        // iterations and an empty group.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject config = array.optJSONObject(i);
            if (config != null) {
                configs.add(ConfigValue.fromJson(config));
            }
        }
        return new ConfigParser(configs);
    }

    static List<ConfigParser> parse(JSONArray array) throws JSONException {
        List<ConfigParser> list = new ArrayList<ConfigParser>();
        for (int i = 0; i < array.length(); i++) {
            // Unlike fromJson's lenient reading, getJSONObject throws on an element that is not an
            // object, so one bad entry fails the whole list.
            list.add(fromJson(array.getJSONObject(i)));
        }
        return list;
    }

    static List<ConfigParser> parseList(JSONArray array) throws ConfigFailure {
        try {
            return parse(array);
        } catch (JSONException e) {
            // Only the message is kept; the original JSONException is not attached as the cause.
            throw new ConfigFailure(e.getMessage());
        }
    }

    static List<Config> flatten(List<ConfigParser> list) {
        List<Config> configs = new ArrayList<Config>();
        for (ConfigParser parser : list) {
            // Order is kept, with the changes of earlier groups first; duplicates are not removed.
            configs.addAll(parser.configs);
        }
        return configs;
    }

    static JSONArray toJsonArray(List<ConfigParser> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (ConfigParser parser : list) {
            array.put(parser.toJson());
        }
        return array;
    }

    List<Config> getConfigs() {
        return configs;
    }

    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Config config : configs) {
            array.put(config.toJson());
        }
        return new JSONObject().put("", array);
    }

    @Override
    public boolean matches(ElementVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<TreeNode> getChildren() {
        return Collections.emptyList();
    }
}
