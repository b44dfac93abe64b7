/*
 * Listener interface; the TrackedView given at unbind is the same object given at bind for that
 * root.
 */
package com.apptimize;

import android.view.View;

/** Told by ViewWatcher when a popup is shown (with its root view) and dismissed. */
interface ViewListener {
    void onViewBound(TrackedView trackedView, View view);

    void onViewUnbound(TrackedView trackedView);
}
