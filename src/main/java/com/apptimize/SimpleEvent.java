package com.apptimize;

import org.json.JSONObject;

/** An event with only the common fields. */
class SimpleEvent extends BaseEvent {
    protected SimpleEvent(SimpleBuilder<?> builder) {
        super(builder);
    }

    @Override
    protected void writeExtras(JSONObject json) {
    }
}
