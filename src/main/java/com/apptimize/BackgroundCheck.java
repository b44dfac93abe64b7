/*
 * A Runnable that calls dispatchBackground on the monitor it was given each time it runs, and
 * holds no other state.
 */
package com.apptimize;

/** Run when the pending-background delay is over. */
class BackgroundCheck implements Runnable {
    final AppStateMonitor monitor;

    BackgroundCheck(AppStateMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        monitor.dispatchBackground();
    }
}
