/*
 * When run, posts its BaseTask to the main-thread handler through TaskRunner instead of running it
 * inline.
 */
package com.apptimize;

final class DispatchRunnable implements Runnable {
    final BaseTask runnable;

    DispatchRunnable(BaseTask runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        TaskRunner.post(DeviceAppUtils.mainHandler, this.runnable);
    }
}
