/*
 * Dispatches each hooked call to every listener of ViewHooks. Calls on objects that are not views
 * feed the generic callbacks, while calls on views go only to ViewEventTracker listeners, which
 * find the view's node in their tree's proxy map. Child changes are posted to the hooks' runner as
 * a NodeUpdateTask; setter calls reach the node straight away.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The owner of the hooks ViewHooks installs: the engine tells it of each hooked call, after the call ran. On a
 * view the trees track, a child handed to a view group updates the group's node, and another call (a setter)
 * re-applies the dashboard's values of the view that it may have changed. Another object of the app (a fragment,
 * an adapter) is attached to the activity a call hands it, and its view is ready when a call returns one.
 */
class ViewTreeOwner {
    final ViewHooks hooks;

    ViewTreeOwner(ViewHooks hooks) {
        this.hooks = hooks;
    }

    void afterCall(Object target, Method method, Object[] args, Object result) {
        for (ViewEventListener listener : hooks.listeners) {
            if (!(target instanceof View)) {
                for (Object arg : args) {
                    // Each Activity argument gives its own attach call, so a call taking two
                    // activities reports both.
                    if (arg instanceof Activity) {
                        listener.onActivityAttached(target, (Activity) arg);
                    }
                }
                if (result instanceof View) {
                    listener.onViewReady(target, (View) result);
                }
            } else if (listener instanceof ViewEventTracker) {
                // Null when the view has no node in this listener's tree; such calls are ignored
                // below.
                TrackedNode node = ((ViewEventTracker) listener).tree.viewProxies.nodes.get(target);
                // A call on a view group whose first argument is a view counts as a child change.
                if (target instanceof ViewGroup && args.length > 0 && args[0] instanceof View) {
                    if (node != null) {
                        onChildrenChanged(node);
                    }
                } else if (node instanceof ViewTracker) {
                    // Iterates a copy of the bindings so onMethodCall can change the expected
                    // values during the loop without ConcurrentModificationException.
                    for (BindingFactory<?, ?, ?> binding : new ArrayList<>(((ViewTracker) node).expectedValues.keySet())) {
                        List<Method> setters = binding.getSetters();
                        // A binding that lists no setters reacts to every hooked call on its view.
                        if (setters.isEmpty() || setters.contains(method)) {
                            node.onMethodCall(binding, method);
                        }
                    }
                }
            }
        }
    }

    void onChildrenChanged(TrackedNode node) {
        hooks.runner.post(new NodeUpdateTask(this, node));
    }
}
