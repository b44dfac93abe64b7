/*
 * Logs a debug message at error level, then gathers test info for the bus's enrolled ids and hands
 * both the ids and that info to the bus's enrollment logger.
 */
package com.apptimize;

import java.util.LinkedList;
import java.util.List;

class DebugLogTask extends Completion {

    final ActivityEventBus activityEventBus;
    final String debugMessage;
    /**
     * Computed once in the static block at class load and used as the prefix of the logged
     * message.
     */
    private static final String label;

    static {
        char[] ch = "".toCharArray();
        for (int i = 0, n = ch.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 111;
                    break;
            }
            ch[i] ^= key;
        }

        label = new String(ch).intern();

    }

    DebugLogTask(ActivityEventBus activityEventBus, String debugMessage) {
        this.activityEventBus = activityEventBus;
        this.debugMessage = debugMessage;
    }

    @Override
    public void run() {
        Logger.error(ActivityEventBus.TAG, label + debugMessage);
        List metaDataList = new LinkedList();
        // One getTestInfo result is added per enrolled id, in iteration order; with
        // ConstantsBase.strictMode set, the loop stops after the first id.
        for(long id : activityEventBus.getEnrolledIds()) {
            metaDataList.add(activityEventBus.getTestInfo(id));
            if (ConstantsBase.strictMode)
                break;
        }
        activityEventBus.logEnrollments(activityEventBus.getEnrolledIds(), metaDataList);
    }
}
