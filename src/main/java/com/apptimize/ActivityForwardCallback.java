/*
 * Activity listener that passes each reported activity to the owning listener's tree through
 * getActivityMatchers.
 */
package com.apptimize;

import android.app.Activity;

class ActivityForwardCallback extends BaseActivityListener {
    final ActivityTreeListener owner;

    ActivityForwardCallback(ActivityTreeListener owner) {
        this.owner = owner;
    }

    @Override
    public void onActivity(Activity activity) {
        owner.tree.getActivityMatchers(activity);
    }
}
