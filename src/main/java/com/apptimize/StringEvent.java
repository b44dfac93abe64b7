/*
 * Event whose JSON adds the builder's label as one extra field, used by toJson and, through the
 * default writeTo, by toLabelJson; createDefault returns a STRING-kind builder.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class StringEvent extends BaseEvent {

    public static LabelBuilderBase<?> createDefault() {
        return new StringEventBuilder(EventKind.STRING);
    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        json.put("", label);
    }

    private final String label;

    protected StringEvent(LabelBuilderBase<?> builder) {
        super(builder);
        label = builder.label;
    }
}
