/*
 * Captures device and app facts once, at construction, and queues them on the config's error
 * reporter as a low-priority SystemInfoMap.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;

/** The device's and the app's facts, reported to the error reporter. */
class SystemInfo {
    final ClientConfig config;
    final String sdkVersion;
    final String deviceModel;
    final String cpuAbi;
    final String appVersion;
    final String osVersion;
    final boolean mainProcess;

    SystemInfo(ClientConfig config) {
        Context context = config.getContext();
        this.config = config;
        sdkVersion = DeviceAppUtils.getSdkVersion();
        deviceModel = DeviceAppUtils.getDeviceModelName();
        cpuAbi = DeviceAppUtils.getCpuAbi();
        appVersion = DeviceAppUtils.getVersionName(context);
        osVersion = Build.VERSION.RELEASE;
        mainProcess = DeviceAppUtils.isMainProcess(context);
    }

    /**
     * Each call queues a new map that also carries the model passed in. The facts are the ones
     * read when this object was built, not read again.
     */
    void report(String model) {
        config.getErrorReporter().enqueue(TaskPriority.LOW, new SystemInfoMap(this, model));
    }
}
