/*
 * Calls reload on the activity event bus when run, and does nothing more.
 */
package com.apptimize;

class ReloadTask extends Completion {

    final ActivityEventBus activityEventBus;

    ReloadTask(ActivityEventBus activityEventBus) {
        this.activityEventBus = activityEventBus;
    }

    @Override
    public void run() {
        activityEventBus.reload();
    }
}
