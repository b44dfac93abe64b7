/*
 * Extends Trackable for one view's node with attach, reparenting, freeze, refresh, restore, JSON
 * export, method-call hooks and start/stop actions.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** The tracking node of one view. */
interface TrackedNode extends Trackable {
    /** The view's children changed. */
    default void update() {
        // By default a change of children only refreshes them, so an implementer needs only
        // refreshChildren unless update must do more.
        refreshChildren();
    }

    void attach();

    void updateParent(Trackable owner, Integer index);

    void freeze();

    void refresh();

    JSONObject toJson() throws JSONException;

    void refreshChildren();

    void collectDescendants(Set<Trackable> set);

    SessionState getState();

    List<Component> getPath();

    /**
     * retained collects the nodes to keep; force asks for the restore even where it would
     * otherwise be skipped.
     */
    void restore(boolean force, Set<Trackable> retained);

    void onMethodCall(BindingFactory binding, Method method);

    void fireStartActions();

    void fireStopActions();
}
