/*
 * Pairs an experiment with the metrics of the user's variant, and converts lists of these to and
 * from plain maps, lists and numbers. toMaps and fromMaps round-trip, though malformed items are
 * dropped on the way back.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * An experiment the user takes part in, with the metrics recorded for its variant.
 */
final class ExperimentState {
    static final String TAG = ExperimentState.class.getSimpleName();

    final Experiment experiment;
    final Metrics variant = new Metrics();

    ExperimentState(Experiment experiment) {
        this.experiment = experiment;
    }

    /** Drops the recorded metrics. */
    void clear() {
        variant.values.clear();
    }

    Map<Object, Object> toMap() throws JSONException {
        Map<Object, Object> map = new HashMap<Object, Object>();
        // The experiment goes in as the map form of its {id: body} JSON, which Experiment.fromJson
        // reads back.
        map.put("", JsonParser.toMap(experiment.toJson()));
        // A copy, so later metric changes don't alter a map already handed out.
        map.put("", new HashMap<Object, Object>(variant.values));
        return map;
    }

    static List<Object> toMaps(Iterable<ExperimentState> states) throws JSONException {
        List<Object> maps = new ArrayList<Object>();
        for (ExperimentState state : states) {
            maps.add(state.toMap());
        }
        return maps;
    }

    /** The states in a list of maps made by {@link #toMaps}; anything else reads as no states. */
    static List<ExperimentState> fromMaps(Object maps, ClientConfig config) {
        List<ExperimentState> states = new ArrayList<ExperimentState>();
        if (!(maps instanceof List)) {
            return states;
        }
        // Non-map items, non-number metrics and items whose experiment fails to parse are skipped
        // one by one; the rest still load.
        for (Object item : (List<?>) maps) {
            if (!(item instanceof Map)) {
                continue;
            }
            Map<?, ?> map = (Map<?, ?>) item;
            try {
                ExperimentState state = new ExperimentState(
                        Experiment.fromJson(JsonParser.toJsonObject(asMap(map.get(""))), config));
                for (Map.Entry<?, ?> metric : asMap(map.get("")).entrySet()) {
                    if (metric.getValue() instanceof Number) {
                        state.variant.set(String.valueOf(metric.getKey()), ((Number) metric.getValue()).doubleValue());
                    }
                }
                states.add(state);
            } catch (JSONException e) {
                Logger.warn(TAG, "", e);
            }
        }
        return states;
    }

    private static Map<?, ?> asMap(Object value) {
        return value instanceof Map ? (Map<?, ?>) value : new HashMap<Object, Object>();
    }

    /** Metrics of the variant, by name. */
    static final class Metrics {
        final Map<String, Double> values = new HashMap<String, Double>();

        void increment(String name, double value) {
            Double current = values.get(name);
            // A metric never set starts at 0: calling increment("x", 2) twice leaves x at 4.0.
            values.put(name, (current == null ? 0 : current) + value);
        }

        void set(String name, double value) {
            values.put(name, value);
        }
    }
}
