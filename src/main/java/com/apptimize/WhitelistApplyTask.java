/*
 * Applies the whitelist set captured at construction to the event queue, calling the queue's
 * checkThread first.
 */
package com.apptimize;

import java.util.Set;

class WhitelistApplyTask extends Completion {

    final EventQueue eventQueue;
    final Set whitelist;

    WhitelistApplyTask(EventQueue eventQueue, Set whitelist) {
        this.eventQueue = eventQueue;
        this.whitelist = whitelist;
    }

    @Override
    public void run() {
        eventQueue.checkThread();
        eventQueue.applyWhitelist(whitelist);
    }
}
