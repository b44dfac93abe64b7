/*
 * When run, hands a ResultsNotifyTask built from itself to TaskRunner.run under the state sync
 * manager's log tag, carrying the new results along.
 */
package com.apptimize;

class NewResultsNotifyTask extends Completion {

    final StateSyncManager stateSyncManager;
    final Results newResults;

    NewResultsNotifyTask(StateSyncManager stateSyncManager, Results newResults) {
        this.stateSyncManager = stateSyncManager;
        this.newResults = newResults;
    }

    @Override
    public void run() {
        TaskRunner.run(StateSyncManager.logTag, new ResultsNotifyTask(this));
    }
}
