/*
 * Calls notifyChange on the watchers of the bus held by the DispatchListenersTask that created it.
 * It is the work that task posts to the bus executor.
 */
package com.apptimize;

import java.util.Iterator;

class NotifyWatchersTask extends Completion
{
    final DispatchListenersTask dispatchTask;
    
    NotifyWatchersTask(DispatchListenersTask dispatchTask)
    {
        this.dispatchTask = dispatchTask;
    }
    
    @Override
    public void run() {
        boolean force = BaseEvent.strictMode;
        for (Iterator iterator = dispatchTask.bus.watchers.iterator(); iterator.hasNext();) {
            Watcher watcher = (Watcher) iterator.next();
            watcher.notifyChange();
            if (force) break;
        }
    }
}
