package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A rule value read from the app's attributes; what() also names the cohort its targeting key points at. */
class AttributeProvider implements Provider<Object> {
    private final String attribute;
    private Object value;

    AttributeProvider(String attribute) {
        this.attribute = attribute;
    }

    String what() {
        return attribute;
    }

    @Override
    public Object get() {
        return value;
    }

    @Override
    public void addTo(JSONObject json) throws JSONException {
        json.put("", attribute);
    }

    @Override
    public boolean matches(Context2 context) {
        return false;
    }

    @Override
    public Object resolve(Context2 context) {
        AttributeSource attributes = context.getAttributeSource();
        value = attributes.hasKey(attribute) ? attributes.getValue(attribute) : null;
        return value;
    }

    @Override
    public void reset() {
        value = null;
    }
}
