/*
 * Releases one count of a latch while holding the event queue's lock, which orders the release
 * against any other code synchronized on that same lock.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class LatchReleaseTask extends Completion {

    final EventQueue eventQueue;
    final CountDownLatch latch;

    LatchReleaseTask(EventQueue eventQueue, CountDownLatch latch) {
        this.eventQueue = eventQueue;
        this.latch = latch;
    }

    @Override
    public void run() {

        synchronized (eventQueue.getLock()) {
            latch.countDown();
        }
    }
}
