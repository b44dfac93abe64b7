/*
 * Holds a start, an end and a step, fixed at construction; only the step and the end have getters,
 * and toJson builds a new JSONObject from the three.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A span of time read in steps; a query asks for its events. -1 marks an unset end or step. */
class TimeRange {
    private final long startTime;
    private final long endTime;
    private final long step;

    /**
     * No checks are made, so a start after the end, or -1 for an unset end or step, passes through
     * unchanged.
     */
    TimeRange(long startTime, long endTime, long step) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.step = step;
    }

    long getStep() {
        return step;
    }

    long getEndTime() {
        return endTime;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("", startTime);
        json.put("", endTime);
        json.put("", step);
        return json;
    }
}
