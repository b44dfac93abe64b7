/*
 * Answers questions about the running app (install id, version name, whether this is the primary
 * process) and dispatches tasks to the main thread, an executor or TaskRunner.
 */
package com.apptimize;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** Facts of the running app and a way to run work where it belongs. */
class ClientEnvironment {
    private final ClientConfig config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Decided once, at construction.
     */
    private final boolean primary;

    ClientEnvironment(ClientConfig config) {
        this.config = config;
        String process = Application.getProcessName();
        // A null name counts as primary; otherwise only a process named like the application
        // info's processName is primary, so a process named with a :remote suffix is not.
        this.primary = process == null || process.equals(config.getContext().getApplicationInfo().processName);
    }

    String getInstallId() {
        return DeviceAppUtils.getInstallId(config.getContext(), config);
    }

    String getBuildId() {
        return DeviceAppUtils.getVersionName(config.getContext());
    }

    /** Runs the task on the main thread for {@link SchedulerHolder#MAIN}, on an executor given one, else now. */
    void post(Object where, BaseTask task) {
        // Identity comparison: only the exact SchedulerHolder.MAIN object selects the main-thread
        // handler.
        if (where == SchedulerHolder.MAIN) {
            mainHandler.post(task);
        } else if (where instanceof Executor) {
            ((Executor) where).execute(task);
        } else {
            // Any other value, null included, falls through to TaskRunner.
            TaskRunner.run(ClientEnvironment.class.getSimpleName(), task);
        }
    }

    void checkThread() {
        config.getDispatcher().checkThread();
    }

    /** Whether this is the app's primary process, the one that owns the saved state. */
    boolean isPrimaryProcess() {
        return primary;
    }
}
