package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A rule value computed for the context: the named entry of its data map. */
class FunctionProvider implements Provider<Object> {
    final String key;
    private Object value;

    FunctionProvider(String key) {
        this.key = key;
    }

    @Override
    public Object get() {
        return value;
    }

    @Override
    public void addTo(JSONObject json) throws JSONException {
        json.put("", key);
    }

    @Override
    public boolean matches(Context2 context) {
        return false;
    }

    @Override
    public Object resolve(Context2 context) {
        value = context.getDataMap().get(key);
        return value;
    }

    @Override
    public void reset() {
        value = null;
    }
}
