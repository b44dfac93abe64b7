/*
 * Models one variant of an experiment, parsed from JSON at construction: name, key, bucket ranges
 * and named values, alongside the parent experiment's id and name passed in. As a Filter it also
 * carries the base filter data; writeJson emits these fields again, and getChildren adds the named
 * values to the base node's children. getId returns the experiment's id, while getVariantId
 * returns the variant's own id.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A variant of an experiment: the users whose bucket lies in its ranges get its values and config. */
class Sample extends Filter implements ABVariant, ListFilter {
    private final Long experimentId;
    private final Long id;
    private final String experimentName;
    private final String name;
    private final String key;
    private final Ranges ranges;
    private final List<NamedValue> namedValues;

    Sample(Long experimentId, Long id, String experimentName, JSONObject json, ClientConfig config) throws JSONException {
        super(json, config);
        this.experimentId = experimentId;
        this.id = id;
        this.experimentName = experimentName;
        name = json.optString("");
        key = json.optString("");
        // The ranges come from an optional array, so missing data reaches Ranges.fromJson as null.
        ranges = Ranges.fromJson(json.optJSONArray(""));
        namedValues = namedValues(json.optJSONArray(""), config);
    }

    /** The experiment's id: enrollments are told apart by experiment (EnrollmentState.applyChanges). */
    @Override
    public Long getId() {
        return experimentId;
    }

    /** The key of the experiment, as rollout rules (Payload) name it. */
    String getKey() {
        return key;
    }

    /** The variant's own id, as enrolled ids hold it. */
    Long getVariantId() {
        return id;
    }

    @Override
    public String getExperimentName() {
        return experimentName;
    }

    @Override
    public String getVariantName() {
        return name;
    }

    @Override
    public Ranges getRange() {
        return ranges;
    }

    List<NamedValue> getNamedValues() {
        return namedValues;
    }

    @Override
    public boolean matches(ElementVisitor visitor) {
        // Double dispatch: the visitor decides the match through its overload for Sample.
        return visitor.visit(this);
    }

    @Override
    public List<TreeNode> getChildren() {
        // Appends to the list the base class returns, so that list must be mutable.
        List<TreeNode> children = super.getChildren();
        children.addAll(namedValues);
        return children;
    }

    @Override
    void writeJson(JSONObject json) throws JSONException {
        super.writeJson(json);
        json.put("", name);
        json.put("", key);
        json.put("", NamedValue.toJsonArray(namedValues));
        json.put("", ranges.toJson());
    }
}
