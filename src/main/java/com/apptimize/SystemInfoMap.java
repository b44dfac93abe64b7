/*
 * A map filled at construction with details from the owning SystemInfo, the threading model passed
 * in and the method hooker status. Each value is stored under its own fixed key.
 */
package com.apptimize;

import java.util.HashMap;

class SystemInfoMap extends HashMap<String, Object> {

    final SystemInfo owner;
    final String threadingModel;

    SystemInfoMap(SystemInfo systemInfo, String model) {
        int count = Apptimize.h;
        owner = systemInfo;
        threadingModel = model;
        put("", owner.sdkVersion);
        put("", owner.deviceModel);
        put("", owner.cpuAbi);
        put("", owner.appVersion);
        put("", threadingModel);
        put("", owner.osVersion);
        put("", owner.mainProcess);
        put("", MethodHooker.status());
        if (Completion.flag) {
            count++;
            Apptimize.h = count;
        }
    }
}
