/*
 * Keeps one tracking node per live view and serves the registry, runner and hook that nodes reach
 * through it. createNode makes or moves a view's node under the factory's lock, and resolve gives
 * a view's index in its parent for callers placing nodes.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

/** Makes the tracking node of each view (one a view, kept while the view lives) and hands the nodes what they share. */
class ViewProxyFactory {
    static boolean flag;
    private final ViewPropertyRegistry registry;
    private final ActivityRunner runner;
    private final ViewTreeHook hook;
    /**
     * Weak keys let a node go once its view is collected; View keeps identity equality, so each
     * view instance has its own node.
     */
    final Map<View, TrackedNode> nodes = new WeakHashMap<>();

    ViewProxyFactory(ClassLoader loader, ViewPropertyRegistry registry, ActivityRunner runner, ViewTreeHook hook, ClientConfig config) {
        this.registry = registry;
        this.runner = runner;
        this.hook = hook;
    }

    ViewPropertyRegistry getBindingRegistry() {
        return registry;
    }

    ActivityRunner getActivityRunner() {
        return runner;
    }

    ViewTreeHook getViewTreeHook() {
        return hook;
    }

    ViewProxyFactory getResolver() {
        return this;
    }

    boolean isTrackable(View view) {
        // Only a null view is refused.
        return view != null;
    }

    /** The view's node under the given parent and index: made and attached the first time, else moved there and its children followed. */
    synchronized TrackedNode createNode(View view, Trackable parent, Integer index) {
        TrackedNode node = nodes.get(view);
        if (node == null) {
            // The node is put in the map before attach, so anything attach looks up already finds
            // it.
            node = new ViewTracker(view, parent, index, this);
            nodes.put(view, node);
            node.attach();
        } else {
            // A view seen again keeps its node, which is moved and has its children refreshed
            // rather than rebuilt.
            node.updateParent(parent, index);
            node.refreshChildren();
        }
        return node;
    }

    /** The position of a view among its parent's children; null for other objects. */
    Integer resolve(Object object) {
        if (object instanceof View && ((View) object).getParent() instanceof ViewGroup) {
            // A view that is its parent's third child gives 2; a detached view, or a parent that
            // is not a ViewGroup, gives null.
            return ((ViewGroup) ((View) object).getParent()).indexOfChild((View) object);
        }
        return null;
    }
}
