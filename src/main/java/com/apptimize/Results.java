/*
 * Holder of one version of the experiment state, keeping the states both by experiment id and as a
 * list, with conversion to and from a plain map. toMap writes the id map's values and the list as
 * two separate lists plus the version. fromMap rebuilds the id map from the first list, keyed by
 * each state's experiment id, and the list from the second.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * A version of the experiment state: the states by experiment id and the list of states.
 */
final class Results {
    private final Map<Long, ExperimentState> featureMap;
    private final List<ExperimentState> experiments;
    private final long version;

    Results() {
        // Empty state with version 0.
        this(new HashMap<Long, ExperimentState>(), new ArrayList<ExperimentState>(), 0);
    }

    Results(Map<Long, ExperimentState> featureMap, List<ExperimentState> experiments, long version) {
        // The caller's map and list are kept as given, not copied, so later changes to them show
        // here.
        this.featureMap = featureMap;
        this.experiments = experiments;
        this.version = version;
    }

    Map<Long, ExperimentState> getFeatureMap() {
        return featureMap;
    }

    List<ExperimentState> getExperiments() {
        return experiments;
    }

    long getVersion() {
        return version;
    }

    Map<Object, Object> toMap() throws JSONException {
        Map<Object, Object> map = new HashMap<Object, Object>();
        map.put("", ExperimentState.toMaps(featureMap.values()));
        map.put("", ExperimentState.toMaps(experiments));
        map.put("", version);
        return map;
    }

    static Results fromMap(Map<Object, Object> map, ClientConfig config) {
        Map<Long, ExperimentState> featureMap = new HashMap<Long, ExperimentState>();
        for (ExperimentState state : ExperimentState.fromMaps(map.get(""), config)) {
            // If two states share an experiment id, the later one in the list replaces the
            // earlier.
            featureMap.put(state.experiment.getId(), state);
        }
        Object version = map.get("");
        // A missing or non-numeric version reads as 0, and a Number of another type is converted
        // with longValue, so 3.9 becomes 3.
        return new Results(featureMap, ExperimentState.fromMaps(map.get(""), config),
                version instanceof Number ? ((Number) version).longValue() : 0);
    }
}
