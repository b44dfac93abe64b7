/*
 * Calls onEnrolledInTest on one listener with the test info captured at construction, after
 * tracing a fixed label. The bus reference is held alongside but is not used by run.
 */
package com.apptimize;

class EnrollmentNotifyTask extends Completion {

    final ActivityEventBus activityEventBus;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;
    /**
     * Trace label, built once in the static initializer at class load.
     */
    private static final String label;

    static {
        char[] ch = "".toCharArray();
        for (int i = 0, n = ch.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 44;
                    break;
            }
            ch[i] ^= key;
        }

        label = new String(ch).intern();

    }

    EnrollmentNotifyTask(ActivityEventBus activityEventBus, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo) {
        this.activityEventBus = activityEventBus;
        this.listener = listener;
        this.testInfo = testInfo;
    }

    @Override
    public void run() {
        // Tracing comes before the callback, so the trace is written even if the listener throws.
        Tracer.trace(label);
        listener.onEnrolledInTest(testInfo);
    }
}
