/*
 * Captures a from state, a to state and a change source, and when run passes a FromToNotifyTask
 * built from itself to TaskRunner.run under the state sync manager's log tag.
 */
package com.apptimize;

class OtherProcessNotifyTask extends Completion {

    final StateSyncManager stateSyncManager;
    final EnrollmentState from;
    final EnrollmentState to;
    final ChangeSource source;

    OtherProcessNotifyTask(StateSyncManager stateSyncManager, EnrollmentState from, EnrollmentState to, ChangeSource source) {
        this.stateSyncManager = stateSyncManager;
        this.from = from;
        this.to = to;
        this.source = source;
    }

    @Override
    public void run() {
        TaskRunner.run(StateSyncManager.logTag, new FromToNotifyTask(this));
    }
}
