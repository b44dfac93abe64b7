/*
 * Traces a fixed label, then calls onApptimizeForegrounded on the bus's metadata listeners,
 * passing the willRefreshMetadata flag captured at construction so each listener learns whether
 * new metadata is expected.
 */
package com.apptimize;

class ForegroundNotifyTask extends Completion {

    final ActivityEventBus activityEventBus;
    /**
     * Every listener gets the same value; it is fixed when the task is built and not re-read at
     * run time.
     */
    final boolean willRefreshMetadata;
    private static final String label;

    static {
        char[] ch = "".toCharArray();
        for (int i = 0, n = ch.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 62;
                    break;
            }
            ch[i] ^= key;
        }

        label = new String(ch).intern();

    }

    ForegroundNotifyTask(ActivityEventBus activityEventBus, boolean willRefreshMetadata) {
        this.activityEventBus = activityEventBus;
        this.willRefreshMetadata = willRefreshMetadata;
    }

    @Override
    public void run() {
        Tracer.trace(label);
        for(Apptimize.MetadataStateChangedListener listener : activityEventBus.metadataListeners) {
            listener.onApptimizeForegrounded(willRefreshMetadata);
            // With ConstantsBase.strictMode set, the loop ends after the first listener.
            if (ConstantsBase.strictMode)
                break;
        }
    }
}
