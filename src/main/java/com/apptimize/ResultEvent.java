/*
 * Event that copies a time-out and an optional time range from its builder and writes them into
 * its JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** An event awaiting a result: its time-out and the time range it answers. */
class ResultEvent extends BaseEvent {
    private final long timeoutMillis;
    private final TimeRange callback;

    protected ResultEvent(ResultBuilder<?> builder) {
        super(builder);
        timeoutMillis = ResultBuilder.timeoutMillisOf(builder);
        callback = ResultBuilder.callbackOf(builder);
    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        json.put("", timeoutMillis);
        // The time-out is always written, but the range field is left out entirely when there is
        // no range.
        if (callback != null) {
            json.put("", callback.toJson());
        }
    }
}
