/*
 * Serializes tasks on a shared pool. Tasks queue under the object's lock, and at most one drain
 * loop is submitted at a time, so the tasks run one by one in the order they were submitted.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;

/** Runs its tasks one after the other, in the order they were given, on an executor. */
final class SerialExecutor {
    static final ExecutorService executor = SchedulerHolder.executor;

    private final ExecutorService pool;
    private final ArrayDeque<BaseTask> tasks = new ArrayDeque<>();
    private boolean active;

    SerialExecutor(ExecutorService pool) {
        this.pool = pool;
    }

    synchronized void execute(BaseTask task) {
        tasks.add(task);
        // Only the first task after an idle period submits a drain; later tasks just join the
        // queue that the running loop will reach.
        if (!active) {
            active = true;
            pool.execute(this::drain);
        }
    }

    private void drain() {
        while (true) {
            BaseTask next;
            synchronized (this) {
                next = tasks.poll();
                if (next == null) {
                    // Cleared in the same locked step that finds the queue empty, so a task added
                    // right afterwards starts a new drain.
                    active = false;
                    return;
                }
            }
            TaskRunner.run(SerialExecutor.class.getSimpleName(), next);
        }
    }
}
