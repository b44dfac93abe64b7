package com.apptimize;

import android.view.View;

class ViewListenerAdapter implements ViewListener {
    final ComponentTree tracker;

    ViewListenerAdapter(ComponentTree tree) {
        this.tracker = tree;
    }

    @Override
    public void onViewBound(TrackedView trackedView, View view) {
        this.tracker.scheduleView(trackedView, view);
    }

    @Override
    public void onViewUnbound(TrackedView trackedView) {
        this.tracker.releaseView(trackedView);
    }
}
