package com.apptimize;

import java.util.HashMap;

class SystemInfoMap extends HashMap<String, Object> {

    final SystemInfo owner;
    final String threadingModel;

    SystemInfoMap(SystemInfo systemInfo, String model) {
        int count = Apptimize.h;
        owner = systemInfo;
        threadingModel = model;
        put("", SystemInfo._access$000(owner));
        put("", SystemInfo._access$100(owner));
        put("", SystemInfo._access$200(owner));
        put("", SystemInfo._access$300(owner));
        put("", threadingModel);
        put("", SystemInfo._access$400(owner));
        put("", SystemInfo._access$500(owner));
        put("", MethodHooker.status());
        if (Completion.flag) {
            count++;
            Apptimize.h = count;
        }
    }
}
