/*
 * Does no sync work itself: when run, it wraps itself in a WorkerTask and posts that to the shared
 * SyncManager task queue under a fixed name, so the work happens when that queue runs the posted
 * task.
 */
package com.apptimize;

class DispatchTask extends Completion {

    final SyncManager metadataFetcher;
    /**
     * Name used when posting the worker task; set once in the static block at class load.
     */
    private static final String label;

    static {
        char[] ch = "".toCharArray();
        for (int i = 0, n = ch.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 76;
                    break;
            }
            ch[i] ^= key;
        }

        label = new String(ch).intern();

    }

    DispatchTask(SyncManager metadataFetcher) {
        this.metadataFetcher = metadataFetcher;
    }

    @Override
    public void run() {
        TaskRunner.postNamed(SyncManager.taskQueue, new WorkerTask(this), label);
    }
}
