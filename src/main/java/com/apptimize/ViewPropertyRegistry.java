/*
 * A list of property bindings guarded by the registry's own lock. Binders add to it; find and
 * describe walk it in registration order, asking each binding whether it applies to the view.
 * describe needs setProxyFactory to have run first.
 */
package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The properties the visual editor reads and writes, in the order the binders registered them. */
class ViewPropertyRegistry {
    static final String TAG = ViewPropertyRegistry.class.getSimpleName();
    /**
     * Registration order decides precedence; the same binding may be added twice.
     */
    private final List<BindingFactory<?, ?, ?>> bindings = new ArrayList<>();
    private ViewProxyFactory proxyFactory;

    void setProxyFactory(ViewProxyFactory proxyFactory) {
        this.proxyFactory = proxyFactory;
    }

    synchronized void register(ViewHandler handler) {
        // Every handler registered must be a BindingFactory, or the cast fails here.
        bindings.add((BindingFactory<?, ?, ?>) handler);
    }

    /** The first property of the view with the given name, or null. */
    synchronized BindingFactory<?, ?, ?> find(View view, String name) {
        for (BindingFactory<?, ?, ?> binding : bindings) {
            // The first match wins, so an earlier binding shadows a later one with the same name.
            if (binding.appliesTo(view) && binding.getName().equals(name)) {
                return binding;
            }
        }
        return null;
    }

    /** The view's properties with their values; a property that can't be read is left out. */
    synchronized JSONArray describe(View view) throws JSONException {
        JSONArray array = new JSONArray();
        // An untrackable view, null by the factory's rule, gives an empty array rather than an
        // error.
        if (!proxyFactory.isTrackable(view)) {
            return array;
        }
        for (BindingFactory<?, ?, ?> binding : bindings) {
            if (binding.appliesTo(view)) {
                try {
                    Object value = binding.readValue(view);
                    JSONObject json = new JSONObject();
                    json.put("", binding.getName());
                    // JSONObject drops a key put with null, so JSONObject.NULL keeps the entry's
                    // value present.
                    json.put("", value == null ? JSONObject.NULL : value);
                    array.put(json);
                } catch (BindingException e) {
                    Logger.debug(TAG, "" + binding.getName(), e);
                }
            }
        }
        return array;
    }
}
