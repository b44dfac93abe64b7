package com.apptimize;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/** A rule value read from a list- or set-valued attribute of the context; any other value reads as missing. */
class ListProvider implements Provider<Object> {
    private final String attribute;
    private Object value;

    ListProvider(String attribute) {
        this.attribute = attribute;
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
        Object found = context.getAttributeSource().getValue(attribute);
        value = found instanceof Collection ? found : null;
        return value;
    }

    @Override
    public void reset() {
        value = null;
    }
}
