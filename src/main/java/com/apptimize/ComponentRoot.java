/*
 * Wraps one root view together with the single component that selects it. It narrows the session
 * state down to that component and builds the tracked node tree for the view. The three factories
 * differ only in how the component is looked up: by the activity's class, by a popup target's
 * class inside its activity's class, or by an object's class and index. applyState runs from the
 * constructor and again on every state change, replacing both the resolved state and the node.
 * toJson reports the component path alongside that node.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The root of a tracked view tree (an activity's window, a popup's or an object's view) and the component that selects it. */
class ComponentRoot implements Trackable {
    static final String TAG = ComponentRoot.class.getSimpleName();
    private final View view;
    private final List<Component> components;
    private final ViewProxyFactory factory;
    private SessionState state;
    private TrackedNode node;

    private ComponentRoot(View view, Component component, SessionState state, ViewProxyFactory factory) {
        this.view = view;
        // A one-element immutable list, so getComponents returns a list callers cannot change,
        // while getPath returns a mutable copy.
        this.components = Collections.singletonList(component);
        this.factory = factory;
        // Must run last in the constructor, because createNode is handed this root and needs view,
        // components and factory already set.
        applyState(state);
    }

    static ComponentRoot forActivity(Activity activity, SessionState state, ViewProxyFactory factory) {
        return new ComponentRoot(ViewUtils.getRootView(activity), MethodLookupCache.find("", activity.getClass(), null), state, factory);
    }

    static ComponentRoot forView(TrackedView popup, Activity activity, View view, SessionState state, ViewProxyFactory factory) {
        return new ComponentRoot(view, MethodLookupCache.find("", popup.getTarget().getClass(), activity.getClass()), state, factory);
    }

    static ComponentRoot forObject(Object object, View view, Integer index, SessionState state, ViewProxyFactory factory) {
        return new ComponentRoot(view, MethodLookupCache.find("", object.getClass(), null, index), state, factory);
    }

    /** Takes the session state (its targets below this root's component) and brings the views' nodes up to date. */
    void applyState(SessionState sessionState) {
        SessionState resolved = sessionState;
        // Each component narrows the state in turn; with the single component held here, this is
        // exactly one resolve call.
        for (Component component : components) {
            resolved = resolved.resolve(component, null);
        }
        state = resolved;
        // Each call builds a fresh node that replaces the previous one, instead of updating it in
        // place.
        node = factory.createNode(view, this, null);
    }

    List<Component> getComponents() {
        return components;
    }

    @Override
    public SessionState getState() {
        return state;
    }

    @Override
    public List<Component> getPath() {
        return new ArrayList<>(components);
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A JSONException is logged, and the partly filled object is still returned.
        try {
            json.put("", Component.toJson(components));
            json.put("", node.toJson());
        } catch (JSONException e) {
            Logger.error(TAG, "", e);
        }
        return json;
    }
}
