package com.apptimize;

final class DispatchRunnable implements Runnable {
    final DebugFlags2 runnable;

    DispatchRunnable(DebugFlags2 runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        TaskRunner.post(DeviceAppUtils.mainHandler, this.runnable);
    }
}
