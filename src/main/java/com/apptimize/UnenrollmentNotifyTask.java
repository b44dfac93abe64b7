/*
 * Calls onUnenrolledInTest on one listener with the test info and unenrollment reason captured at
 * construction, after tracing a fixed label.
 */
package com.apptimize;

class UnenrollmentNotifyTask extends Completion {

    final ActivityEventBus activityEventBus;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;
    final Apptimize.UnenrollmentReason reason;
    /**
     * Trace label, set once in the static initializer at class load.
     */
    private static final String label;

    static {
        char[] ch = "".toCharArray();
        for (int i = 0, n = ch.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 94;
                    break;
            }
            ch[i] ^= key;
        }
        label = new String(ch).intern();


    }

    UnenrollmentNotifyTask(ActivityEventBus activityEventBus, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
        this.activityEventBus = activityEventBus;
        this.listener = listener;
        this.testInfo = testInfo;
        this.reason = reason;
    }

    @Override
    public void run() {
        // The trace is written before the listener runs, so it is recorded even if the listener
        // throws.
        Tracer.trace(label);
        // The reason is passed unchanged; the listener must be non-null, since it is called
        // without a check.
        listener.onUnenrolledInTest(testInfo, reason);
    }
}
