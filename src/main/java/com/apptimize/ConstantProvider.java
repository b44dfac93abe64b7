package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A rule value given in the rule itself. */
class ConstantProvider implements Provider<Object> {
    private final String constant;
    private Object value;

    ConstantProvider(String constant) {
        this.constant = constant;
    }

    @Override
    public Object get() {
        return value;
    }

    @Override
    public void addTo(JSONObject json) throws JSONException {
        json.put("", constant);
    }

    @Override
    public boolean matches(Context2 context) {
        return false;
    }

    @Override
    public Object resolve(Context2 context) {
        value = constant;
        return value;
    }

    @Override
    public void reset() {
        value = null;
    }
}
