package com.apptimize;

class OtherProcessNotifyTask extends Completion {

    final StateSyncManager stateSyncManager;
    final EnrollmentState from;
    final EnrollmentState to;
    final OtherProcessCallback onOtherProcess;

    OtherProcessNotifyTask(StateSyncManager stateSyncManager, EnrollmentState from, EnrollmentState to, OtherProcessCallback onOtherProcess) {
        this.stateSyncManager = stateSyncManager;
        this.from = from;
        this.to = to;
        this.onOtherProcess = onOtherProcess;
    }

    @Override
    public void run() {
        TaskRunner.run(StateSyncManager.logTag, new FromToNotifyTask(this));
    }
}
