/*
 * Event whose JSON adds the builder's label as one extra field, used by toJson and by the default
 * writeTo; createDefault returns a builder tagged NAMED.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedEvent extends BaseEvent {

    public static TextBuilderBase<?> createDefault() {
        return new NamedEventBuilder(EventKind.NAMED);
    }

    @Override
    protected void writeExtras(JSONObject json) throws JSONException {
        json.put("", value);
    }

    private final String value;

    protected NamedEvent(TextBuilderBase<?> builder) {
        super(builder);
        value = builder.label;
    }
}
