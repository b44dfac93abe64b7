/*
 * Keeps the popup roots now shown, keyed by identity, and tells listeners on each change. update
 * compares the app's window roots against that map, binding new roots and unbinding vanished ones.
 * The map is guarded by locking on itself, while listeners are notified outside the lock.
 */
package com.apptimize;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.inspector.WindowInspector;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's popups (dialogs and popup windows), the activity's window roots beside its own, and tells its
 * listeners when one is shown or dismissed.
 */
class ViewWatcher {
    private final ActivityRunner dispatcher;
    /**
     * A copy-on-write list, so a listener added during notification does not disturb the loop.
     */
    private final List<ViewListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<View, TrackedView> shown = new IdentityHashMap<>();

    ViewWatcher(ActivityRunner dispatcher, ClientConfig config) {
        this.dispatcher = dispatcher;
    }

    void addListener(ViewListener listener) {
        listeners.add(listener);
    }

    /** Brings the popups up to date with the app's windows (listed from API 29): new roots are bound, gone ones unbound. */
    void update(Activity activity) {
        // WindowInspector arrived in API 29, so older devices keep whatever roots were bound
        // before.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        List<View> roots = new ArrayList<>();
        for (View root : WindowInspector.getGlobalWindowViews()) {
            // The activity's own root is skipped, and only windows whose context leads back to
            // this activity count.
            if (root != ViewUtils.getRootView(activity) && belongsTo(root.getContext(), activity)) {
                roots.add(root);
                bind(root);
            }
        }
        List<View> gone;
        synchronized (shown) {
            gone = new ArrayList<>(shown.keySet());
        }
        // What is shown but no longer listed: with {A, B} shown and {B, C} listed, C is bound
        // above and A unbound here.
        gone.removeAll(roots);
        for (View root : gone) {
            unbind(root);
        }
    }

    private static boolean belongsTo(Context context, Activity activity) {
        // Unwraps context wrappers until the activity or a non-wrapper is reached: a dialog's
        // theme wrapper around the activity matches, the application context does not.
        while (context != activity && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity;
    }

    /** The popup's root view was shown: it is tracked until it is unbound. */
    void bind(View root) {
        // bind must run on the UI thread; unbind has no such check.
        dispatcher.checkUiThread();
        TrackedView trackedView;
        synchronized (shown) {
            // The check and the put share one lock, so a root is never bound twice.
            if (shown.containsKey(root)) {
                return;
            }
            trackedView = new TrackedView(root);
            shown.put(root, trackedView);
        }
        for (ViewListener listener : listeners) {
            listener.onViewBound(trackedView, root);
        }
    }

    /** The popup was dismissed. */
    void unbind(View root) {
        TrackedView trackedView;
        synchronized (shown) {
            trackedView = shown.remove(root);
        }
        // Unbinding a root that was not shown tells no one.
        if (trackedView != null) {
            for (ViewListener listener : listeners) {
                listener.onViewUnbound(trackedView);
            }
        }
    }
}
