/*
 * Parses an experiment from JSON and writes it back. Filter reads and writes the rules and config,
 * and this class adds a name and one Sample per entry of an id-keyed object. toJson wraps the body
 * under the experiment's id and fromJson reverses that, so the two round-trip.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** An experiment of the metadata; its samples are its variants. */
class Experiment extends Filter {
    private final Long id;
    private final String name;
    private final List<Sample> samples = new ArrayList<Sample>();

    Experiment(Long id, JSONObject json, ClientConfig config) throws JSONException {
        super(json, config);
        this.id = id;
        name = json.optString("");
        JSONObject map = json.optJSONObject("");
        // ids skips keys that aren't whole numbers or don't hold objects; each sample gets this
        // experiment's id and name, and its own key as its variant id.
        for (String key : ids(map)) {
            samples.add(new Sample(id, idOf(key), name, map.getJSONObject(key), config));
        }
    }

    /** The experiment of an object made by toJson(): its one entry, id to body. */
    static Experiment fromJson(JSONObject json, ClientConfig config) throws JSONException {
        Iterator<String> keys = json.keys();
        // Only the first key counts: for {"12": {...}} the id is 12, while an empty object or a
        // key like "a" throws.
        String key = keys.hasNext() ? keys.next() : null;
        if (key == null || idOf(key) == null) {
            throw new JSONException("");
        }
        return new Experiment(idOf(key), json.getJSONObject(key), config);
    }

    Long getId() {
        return id;
    }

    String getName() {
        return name;
    }

    List<Sample> getSamples() {
        return samples;
    }

    @Override
    public boolean matches(ElementVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<TreeNode> getChildren() {
        // Filter builds its list fresh on each call, so appending the samples after the config
        // leaves the filter itself untouched.
        List<TreeNode> children = super.getChildren();
        children.addAll(samples);
        return children;
    }

    /** This experiment as {id: body}. */
    @Override
    JSONObject toJson() throws JSONException {
        return new JSONObject().put(String.valueOf(id), super.toJson());
    }

    @Override
    void writeJson(JSONObject json) throws JSONException {
        super.writeJson(json);
        json.put("", name);
        JSONObject map = new JSONObject();
        for (Sample sample : samples) {
            map.put(String.valueOf(sample.getVariantId()), sample.toJson());
        }
        json.put("", map);
    }
}
