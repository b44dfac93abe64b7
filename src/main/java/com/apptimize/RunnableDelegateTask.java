/*
 * Runs the runnable stored on the PostRunnableTask it was built with, on whatever thread runs this
 * task.
 */
package com.apptimize;

class RunnableDelegateTask extends Completion {

    final PostRunnableTask postRunnableTask;

    RunnableDelegateTask(PostRunnableTask postRunnableTask) {
        this.postRunnableTask = postRunnableTask;
    }

    @Override
    public void run() {
        postRunnableTask.runnable.run();
    }
}
