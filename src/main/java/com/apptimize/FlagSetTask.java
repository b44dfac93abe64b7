/*
 * Marks the event queue closed by setting its closed flag, after the queue's checkThread call has
 * run.
 */
package com.apptimize;

class FlagSetTask extends Completion {

    final EventQueue eventQueue;

    FlagSetTask(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    @Override
    public void run() {
        eventQueue.checkThread();
        eventQueue.closed = true;
    }
}
