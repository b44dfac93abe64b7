/*
 * Calls onNewResults on the state sync manager's callbacks, passing the manager's current state
 * (read again for each callback) and the results held by the creating NewResultsNotifyTask; with
 * strictMode set, it stops after one.
 */
package com.apptimize;

class ResultsNotifyTask extends Completion {

    final NewResultsNotifyTask newResultsNotifyTask;

    ResultsNotifyTask(NewResultsNotifyTask newResultsNotifyTask) {
        this.newResultsNotifyTask = newResultsNotifyTask;
    }

    @Override
    public void run() {
        for(ExperimentListener callback : newResultsNotifyTask.stateSyncManager.callbacks) {
            callback.onNewResults(newResultsNotifyTask.stateSyncManager.getState(), newResultsNotifyTask.newResults);
            if (ConstantsBase.strictMode) break;
        }
    }
}
