/*
 * Collector whose match result is the composite tracker's current value; the gate and the id
 * tracker are read only to build the log line.
 */
package com.apptimize;

/** Tells for each node of the walk whether it is applied (CompositeStateTracker), logging what decided it. */
class ConfigCollector extends BaseCollector {
    static final String TAG = ConfigCollector.class.getSimpleName();

    Gate gate;
    IdSetTracker idTracker;
    CompositeStateTracker tracker;

    @Override
    public boolean matches(TreeNode node) {
        boolean applied = tracker.peek();
        Logger.verbose(TAG, "" + gate.isActive() + gate.isVisible() + idTracker.peek() + applied);
        return applied;
    }
}
