package com.apptimize;

import android.app.Activity;

class ActivityForwardCallback extends BaseActivityListener {
    final ActivityEventCallback owner;

    ActivityForwardCallback(ActivityEventCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onActivity(Activity activity) {
        owner.this$0.getActivityMatchers(activity);
    }
}
