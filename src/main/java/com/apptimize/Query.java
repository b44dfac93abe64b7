/*
 * Event carrying a set of ids and a list of time ranges copied from its builder, written into its
 * JSON as an array of ids and an array holding each range's JSON.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A query for items by id and by time ranges. */
class Query extends BaseEvent {
    /**
     * A set, so an id repeated by the builder is kept once, and the order of ids in the JSON is
     * not defined.
     */
    private final Set<Long> ids = new HashSet<>();
    private final List<TimeRange> ranges = new ArrayList<>();

    protected Query(FilterBuilder<?> builder) {
        super(builder);
        // Null collections on the builder leave these empty instead of failing.
        if (builder.ids != null) {
            ids.addAll(builder.ids);
        }
        if (builder.filters != null) {
            ranges.addAll(builder.filters);
        }
    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        json.put("", new JSONArray(ids));
        JSONArray array = new JSONArray();
        for (TimeRange range : ranges) {
            array.put(range.toJson());
        }
        json.put("", array);
    }
}
