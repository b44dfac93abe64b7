package com.apptimize;

class FlagSetTask extends Completion {

    final EventQueue eventQueue;

    FlagSetTask(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    @Override
    public void run() {
        EventQueue._access$100(eventQueue);
        EventQueue._access$1502(eventQueue, true);
    }
}
