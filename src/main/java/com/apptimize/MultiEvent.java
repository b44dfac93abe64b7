/*
 * Event that copies a retry count, a back-off and a time-out from its builder at construction and
 * writes all three into its JSON through writeExtras.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** An event that is tried several times: retries, back-off and time-out. */
class MultiEvent extends BaseEvent {
    private final long retries;
    private final long backoffMillis;
    private final long timeoutMillis;

    protected MultiEvent(MultiBuilder<?> builder) {
        super(builder);
        // The values are copied once into final longs, so later changes to the builder never reach
        // the event.
        retries = MultiBuilder.retriesOf(builder);
        backoffMillis = MultiBuilder.backoffMillisOf(builder);
        timeoutMillis = MultiBuilder.timeoutMillisOf(builder);
    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        json.put("", retries);
        json.put("", backoffMillis);
        json.put("", timeoutMillis);
    }
}
