/*
 * Holds a completion task and a done flag that is volatile, so writes to the flag are seen across
 * threads.
 */
package com.apptimize;

class CompletionHolder {
    CompletionHolder(BaseTask completion) {
        this.completion = completion;
    }

    public volatile boolean done = false;
    public BaseTask completion;
}
