package com.apptimize;

class FlushTask3 extends Completion {

    final EventQueue eventQueue;

    FlushTask3(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    @Override
    public void run() {
        EventQueue._access$100(eventQueue);
        EventQueue._access$800(eventQueue);
    }
}
