/*
 * Runs a task inline, on a main-looper Handler or on an Executor. postNamed picks the route from
 * the runtime type of the queue object.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** Runs tasks now, on a handler or on an executor, logging what they throw. */
class TaskRunner {
    static final String tag = TaskRunner.class.getSimpleName();

    private final Handler handler = new Handler(Looper.getMainLooper());

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Only RuntimeExceptions are caught and logged under the given tag; Errors still propagate to
     * the caller.
     */
    static void run(String tag, BaseTask task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Logger.error(tag, "", e);
        }
    }

    /**
     * A null handler means a new Handler on the main looper, so the task always runs on the main
     * thread.
     */
    static void post(Handler handler, BaseTask task) {
        (handler != null ? handler : new Handler(Looper.getMainLooper())).post(task);
    }

    static void post(Executor executor, BaseTask task) {
        executor.execute(task);
    }

    /**
     * Anything that is neither an Executor nor a Handler, null included, runs the task inline on
     * the caller's thread, with name as the log tag.
     */
    static void postNamed(Object queue, BaseTask task, String name) {
        if (queue instanceof Executor) {
            post((Executor) queue, task);
        } else if (queue instanceof Handler) {
            post((Handler) queue, task);
        } else {
            run(name, task);
        }
    }
}
