/*
 * Parses the metadata JSON into the root of a tree. The root holds a priority, an overrides
 * object, root rules, and lists of Filter, Payload and Experiment children, each built from its
 * JSON with the ClientConfig. toJson writes these back, with payloads and experiments sharing one
 * keyed object. As a tree node, the root exposes the three child lists in a fixed order, which
 * getConfigs' depth-first search and visitor walks both follow. getSamples and findSample gather
 * every experiment's samples anew on each call.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The metadata: root of the tree of filters, rollout rules (payloads) and experiments with their samples;
 * its own rules are the traits every filter's all-rules also need.
 */
class MetadataTree extends MetadataSnapshot implements ExperimentVariant, Contextual {
    private final JSONObject overrides;
    private final List<Rule> pending;
    private final List<Filter> filters = new ArrayList<Filter>();
    private final List<Payload> payloads = new ArrayList<Payload>();
    private final List<Experiment> experiments = new ArrayList<Experiment>();

    private MetadataTree(JSONObject json, ClientConfig config) throws JSONException {
        // A missing priority reads as 0.
        super(json.optInt(""));
        overrides = json.optJSONObject("");
        pending = Filter.rules(json.optJSONArray(""), config);
        JSONArray array = json.optJSONArray("");
        for (int i = 0; array != null && i < array.length(); i++) {
            // Entries of the filter array that are not objects are skipped.
            if (array.optJSONObject(i) != null) {
                filters.add(new Filter(array.getJSONObject(i), config));
            }
        }
        JSONObject map = json.optJSONObject("");
        // A missing map leaves keys null, so the loop body never runs.
        for (Iterator<String> keys = map != null ? map.keys() : null; keys != null && keys.hasNext(); ) {
            String key = keys.next();
            // Every entry of the map whose value is an object becomes a payload.
            if (map.optJSONObject(key) != null) {
                payloads.add(new Payload(key, map.getJSONObject(key), config));
            }
        }
        // Experiments are built from the keys that Filter.ids picks out of the same map, each
        // one's id taken from its key through Filter.idOf.
        for (String key : Filter.ids(map)) {
            experiments.add(new Experiment(Filter.idOf(key), map.getJSONObject(key), config));
        }
    }

    static MetadataTree fromJson(JSONObject json, ClientConfig config) throws JSONException {
        return new MetadataTree(json, config);
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", getPriority());
        json.put("", overrides);
        json.put("", Rule.toJsonArray(pending));
        JSONArray array = new JSONArray();
        for (Filter filter : filters) {
            array.put(filter.toJson());
        }
        json.put("", array);
        JSONObject map = new JSONObject();
        for (Payload payload : payloads) {
            map.put(payload.getKey(), payload.toJson());
        }
        for (Experiment experiment : experiments) {
            String key = String.valueOf(experiment.getId());
            // An experiment's own JSON is keyed by its id, so only the inner value is copied,
            // under the same key, into the shared map.
            map.put(key, experiment.toJson().get(key));
        }
        json.put("", map);
        return json;
    }

    JSONObject getOverrides() {
        return overrides;
    }

    @Override
    public List<Rule> getConditions() {
        return pending;
    }

    List<Filter> getFilters() {
        return filters;
    }

    List<Payload> getPayloads() {
        return payloads;
    }

    List<Experiment> getExperiments() {
        return experiments;
    }

    /** The samples of all experiments. */
    List<Sample> getSamples() {
        // A new list is built on every call, so changes to it don't reach the experiments.
        List<Sample> samples = new ArrayList<Sample>();
        for (Experiment experiment : experiments) {
            samples.addAll(experiment.getSamples());
        }
        return samples;
    }

    Sample findSample(Long id) {
        for (Sample sample : getSamples()) {
            // The first sample whose variant id equals id wins; null is returned when none does,
            // and a null id matches nothing.
            if (sample.getVariantId().equals(id)) {
                return sample;
            }
        }
        return null;
    }

    /** Every set of changes in the tree. */
    @Override
    List<ConfigParser> getConfigs() {
        List<ConfigParser> configs = new ArrayList<ConfigParser>();
        collectConfigs(this, configs);
        return configs;
    }

    /**
     * A ConfigParser is added before its own children are searched, so nested configs come after
     * their parent, in getChildren order.
     */
    private static void collectConfigs(TreeNode node, List<ConfigParser> configs) {
        for (TreeNode child : node.getChildren()) {
            if (child instanceof ConfigParser) {
                configs.add((ConfigParser) child);
            }
            collectConfigs(child, configs);
        }
    }


    @Override
    public boolean matches(ElementVisitor visitor) {
        // The visitor's visit overload for MetadataTree decides the result.
        return visitor.visit(this);
    }

    @Override
    public List<TreeNode> getChildren() {
        // Children come in the order filters, payloads, experiments; getConfigs and visitor walks
        // see them in that order.
        List<TreeNode> children = new ArrayList<TreeNode>(filters);
        children.addAll(payloads);
        children.addAll(experiments);
        return children;
    }
}
