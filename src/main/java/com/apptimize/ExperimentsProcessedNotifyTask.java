/*
 * Traces a fixed label, then calls onExperimentsProcessed on the listeners in the bus's
 * processedListeners collection, in that collection's iteration order.
 */
package com.apptimize;

class ExperimentsProcessedNotifyTask extends Completion {

    final ActivityEventBus activityEventBus;
    private static final String label;

    static {
        char[] ch = "".toCharArray();
        for (int i = 0, n = ch.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 76;
                    break;
            }
            ch[i] ^= key;
        }

        label = new String(ch).intern();

    }

    ExperimentsProcessedNotifyTask(ActivityEventBus activityEventBus) {
        this.activityEventBus = activityEventBus;

    }

    @Override
    public void run() {
        Tracer.trace(label);
        // The collection is read when run executes, so listeners added after construction are
        // included and an empty collection calls none; with ConstantsBase.strictMode set, only the
        // first listener is called.
        for(Apptimize.OnExperimentsProcessedListener listener : activityEventBus.processedListeners) {
            listener.onExperimentsProcessed();
            if (ConstantsBase.strictMode)
                break;
        }
    }
}
