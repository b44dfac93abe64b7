/*
 * Adds no fields beyond BaseEvent's; writeExtras leaves the JSON unchanged.
 */
package com.apptimize;

import org.json.JSONObject;

/** An event with only the common fields (BaseQuery is one too). */
class SimpleEvent extends BaseEvent {
    protected SimpleEvent(BuilderBase<?, ?> builder) {
        super(builder);
    }

    @Override
    protected void writeExtras(JSONObject json) {
    }
}
