/*
 * Timed event whose toJson adds start and end millis, taken from the builder's delay and interval
 * values. Its empty writeTo override keeps these fields out of toLabelJson, which then holds only
 * the type label.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class TimedEvent extends BaseEvent {

    public static TimedBuilder<?> createDefault() {
        return new TimedEventBuilder(EventKind.TIMED);
    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        json.put("", startMillis);
        json.put("", endMillis);
    }

    @Override
    protected void writeTo(JSONObject json) {
    }

    private long startMillis;
    private long endMillis;

    protected TimedEvent(TimedBuilder<?> builder) {
        super(builder);
        startMillis = TimedBuilder.delayMillisOf(builder);
        endMillis = TimedBuilder.intervalMillisOf(builder);
    }
}
