/*
 * A single enabled switch that starts true.
 */
package com.apptimize;

/** Whether the library is enabled; the kill switch turns it off. */
class ClientState {
    /**
     * volatile, so a change made on one thread is seen by the next read on another.
     */
    private volatile boolean enabled = true;

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
