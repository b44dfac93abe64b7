package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rule value about the running app: the named entry of the context's data map (versions and the like),
 * compared as a version when present. The client's config is the one the rule was read with.
 */
class ContextProvider implements Provider<Object> {
    private final String key;
    private Object value;

    ContextProvider(String key, ClientConfig config) {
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
        return context.getDataMap().containsKey(key);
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
