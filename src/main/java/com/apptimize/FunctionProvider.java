package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A rule value computed for the context: the named entry of its data map. */
class FunctionProvider implements Provider<Object> {
    private final String function;
    private Object value;

    FunctionProvider(String function) {
        this.function = function;
    }

    @Override
    public Object get() {
        return value;
    }

    @Override
    public void addTo(JSONObject json) throws JSONException {
        json.put("", function);
    }

    @Override
    public boolean matches(Context2 context) {
        return false;
    }

    @Override
    public Object resolve(Context2 context) {
        value = context.getDataMap().get(function);
        return value;
    }

    @Override
    public void reset() {
        value = null;
    }
}
