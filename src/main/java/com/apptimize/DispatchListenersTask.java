/*
 * Hands watcher notification off to ActivityEventBus's executor by posting a NotifyWatchersTask,
 * which reaches the bus through this task.
 */
package com.apptimize;

class DispatchListenersTask extends Completion
{
    final ActivityEventBus bus;
    
    DispatchListenersTask(ActivityEventBus bus)
    {
        this.bus = bus;
    }

    @Override
    public void run()
    {
        TaskRunner.post(ActivityEventBus.executor, new NotifyWatchersTask(this));
    }

}
