package com.apptimize;

import android.view.View;

class ViewListenerAdapter implements ViewListener {
    final ViewTracker2 tracker;

    private ViewListenerAdapter(ViewTracker2 viewTracker2) {
        this.tracker = viewTracker2;
    }

    @Override // com.apptimize.ViewListener
    public void onViewBound(TrackedView trackedView, View view) {
        this.tracker.onBind(trackedView, view);
    }

    @Override // com.apptimize.ViewListener
    public void onViewUnbound(TrackedView trackedView) {
        this.tracker.onUnbind(trackedView);
    }
}
