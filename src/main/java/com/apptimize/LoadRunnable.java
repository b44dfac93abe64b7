/*
 * Takes out the completions waiting on its generation from the owner's listeners and hands each
 * one to TaskRunner under the loader's tag.
 */
package com.apptimize;

import java.util.List;

/** Runs, once, the completions that wait for the images of one generation of requests. */
class LoadRunnable implements Runnable {
    final ImageLoader owner;
    final int generation;

    LoadRunnable(ImageLoader owner, int generation) {
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public void run() {
        List<Completion> waiting = owner.listeners.remove(generation);
        // When nothing is waiting for this generation, nothing is run.
        if (waiting != null) {
            for (Completion completion : waiting) {
                TaskRunner.run(ImageLoader.tag, completion);
            }
        }
    }
}
