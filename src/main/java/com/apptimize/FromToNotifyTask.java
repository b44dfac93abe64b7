/*
 * Delivers a state change to the sync manager's experiment callbacks, reading the from state, to
 * state and change source off the OtherProcessNotifyTask that created it; with strictMode set,
 * only the first callback is called.
 */
package com.apptimize;

class FromToNotifyTask extends Completion {

    final OtherProcessNotifyTask otherProcessNotifyTask;

    FromToNotifyTask(OtherProcessNotifyTask otherProcessNotifyTask) {
        this.otherProcessNotifyTask = otherProcessNotifyTask;
    }

    @Override
    public void run() {
        for(ExperimentListener callback : otherProcessNotifyTask.stateSyncManager.callbacks) {
            callback.onStateChanged(otherProcessNotifyTask.from, otherProcessNotifyTask.to, otherProcessNotifyTask.source);
            if (ConstantsBase.strictMode) break;
        }
    }
}
