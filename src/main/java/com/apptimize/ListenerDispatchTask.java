/*
 * When run, hands a ListenersNotifyTask built from itself to TaskRunner.run under the state sync
 * manager's log tag.
 */
package com.apptimize;

class ListenerDispatchTask extends Completion {

    final StateSyncManager stateSyncManager;

    ListenerDispatchTask(StateSyncManager stateSyncManager) {
        this.stateSyncManager = stateSyncManager;
    }

    @Override
    public void run() {
        TaskRunner.run(StateSyncManager.logTag, new ListenersNotifyTask(this));
    }
}
