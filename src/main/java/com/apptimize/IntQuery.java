/*
 * An event that carries a count. The count is copied from the builder at construction, and
 * writeExtras adds it to the event's JSON object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A query for a number of items. */
class IntQuery extends BaseEvent {
    private final int count;

    protected IntQuery(CountedBuilder<?> builder) {
        super(builder);
        count = builder.count;
    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        json.put("", count);
    }
}
