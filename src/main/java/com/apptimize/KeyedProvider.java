/*
 * A rule value named by a key. Subclasses supply lookup, resolve caches its result for get, and
 * reset clears the cache. addTo writes only the key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A rule value named by a key: looked up for a context and kept until reset(). */
abstract class KeyedProvider implements Provider<Object> {
    final String key;
    private Object value;

    KeyedProvider(String key) {
        this.key = key;
    }

    /** The value the key gives in the context. */
    abstract Object lookup(RuleContext context);

    @Override
    public Object get() {
        return value;
    }

    @Override
    public void addTo(JSONObject json) throws JSONException {
        json.put("", key);
    }

    @Override
    public boolean matches(RuleContext context) {
        // A keyed value never counts as a match by itself; this always returns false.
        return false;
    }

    /**
     * get returns this value until the next resolve or reset, and it returns null before the first
     * resolve.
     */
    @Override
    public Object resolve(RuleContext context) {
        value = lookup(context);
        return value;
    }

    @Override
    public void reset() {
        value = null;
    }
}
