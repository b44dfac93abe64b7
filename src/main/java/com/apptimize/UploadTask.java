/*
 * A queued completion that runs the event queue's thread check, then has the same queue upload.
 */
package com.apptimize;

class UploadTask extends Completion {

    final EventQueue eventQueue;

    UploadTask(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    @Override
    public void run() {
        eventQueue.checkThread();
        eventQueue.upload();
    }
}
