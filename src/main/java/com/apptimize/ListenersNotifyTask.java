/*
 * Calls onReset on the state sync manager's experiment callbacks, reached through the
 * ListenerDispatchTask that created it; with strictMode set, only the first callback is called.
 */
package com.apptimize;

class ListenersNotifyTask extends Completion {

    final ListenerDispatchTask listenerDispatchTask;

    ListenersNotifyTask(ListenerDispatchTask listenerDispatchTask) {
        this.listenerDispatchTask = listenerDispatchTask;
    }

    @Override
    public void run() {
        for(ExperimentListener callback : listenerDispatchTask.stateSyncManager.callbacks) {
            callback.onReset();
            if (ConstantsBase.strictMode) break;
        }
    }
}
