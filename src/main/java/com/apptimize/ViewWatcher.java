package com.apptimize;

import android.view.View;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Follows the app's popups (dialogs and popup windows) and tells its listeners when one is shown or dismissed. */
class ViewWatcher {
    private final ActivityRunner dispatcher;
    private final List<ViewListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Object, TrackedView> shown = new IdentityHashMap<>();

    ViewWatcher(ActivityRunner dispatcher, ClientConfig config) {
        this.dispatcher = dispatcher;
    }

    void addListener(ViewListener listener) {
        listeners.add(listener);
    }

    /** The popup was shown: its root view is tracked until it is unbound. */
    void bind(Object popup) {
        dispatcher.checkUiThread();
        View root = ViewUtils.getRootView2(popup);
        TrackedView trackedView;
        synchronized (shown) {
            if (root == null || shown.containsKey(popup)) {
                return;
            }
            trackedView = new TrackedView(popup);
            shown.put(popup, trackedView);
        }
        for (ViewListener listener : listeners) {
            listener.onViewBound(trackedView, root);
        }
    }

    /** The popup was dismissed. */
    void unbind(Object popup) {
        TrackedView trackedView;
        synchronized (shown) {
            trackedView = shown.remove(popup);
        }
        if (trackedView != null) {
            for (ViewListener listener : listeners) {
                listener.onViewUnbound(trackedView);
            }
        }
    }
}
