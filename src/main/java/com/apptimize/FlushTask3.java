package com.apptimize;

class FlushTask3 extends Completion {

    final EventQueue eventQueue;

    FlushTask3(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    @Override
    public void run() {
        eventQueue.checkThread();
        eventQueue.upload();
    }
}
