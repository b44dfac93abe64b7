/*
 * A Completion whose run does nothing, for use where a callback is required.
 */
package com.apptimize;

class NoopTask extends Completion {

    final ActivityEventBus activityEventBus;

    NoopTask(ActivityEventBus activityEventBus) {
        this.activityEventBus = activityEventBus;
    }

    @Override
    public void run() {

    }
}
