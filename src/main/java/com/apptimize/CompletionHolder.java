package com.apptimize;

class CompletionHolder {
    CompletionHolder(DebugFlags2 completion) {
        this.completion = completion;
    }

    public volatile boolean done = false;
    public DebugFlags2 completion;
}
