/*
 * Applies one key/value change to one view. It finds the view's binding in the registry, writes
 * the value through that binding only if it differs, and records the value in the shared expected
 * map, keyed by binding.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

/** Applies a change set's values to one view through the registry's bindings, and remembers them as the view's expected values. */
class JsonViewWalker {
    static final String TAG = JsonViewWalker.class.getSimpleName();
    private final ViewPropertyRegistry registry;
    private final View view;
    private final Map<BindingFactory<?, ?, ?>, Object> expected;

    JsonViewWalker(ViewPropertyRegistry registry, View view, Map<BindingFactory<?, ?, ?>, Object> expected) {
        this.registry = registry;
        this.view = view;
        this.expected = expected;
    }

    /** Whether the view has the value's property and now holds the value. */
    boolean apply(ConfigValue config) {
        // When the view has no binding for this key, nothing is applied and the caller gets false.
        BindingFactory<?, ?, ?> binding = registry.find(view, config.getKey());
        if (binding == null) {
            return false;
        }
        Object value = config.getValue();
        try {
            // Writing only on a difference avoids a needless write, but the value is still
            // recorded as expected.
            if (!ValueUtils.isEqual(binding.readValue(view), value)) {
                binding.writeValue(view, value);
            }
            expected.put(binding, value);
            return true;
        } catch (BindingException | JSONException e) {
            Logger.error(TAG, "" + binding.getName(), e);
            return false;
        }
    }
}
