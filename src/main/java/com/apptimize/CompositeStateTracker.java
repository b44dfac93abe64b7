/*
 * While a tree of PendingSource nodes is walked, works out whether each pushed node counts as
 * active. It does this by combining the current states of a gate and two other trackers.
 */
package com.apptimize;

class CompositeStateTracker extends StackTracker<PendingSource, Boolean> {

    /**
     * These package fields are assigned from outside and dereferenced in transform, so all three
     * must be set before the first push.
     */
    RangeStateTracker rangeTracker;
    Gate gate;
    IdSetTracker idTracker;

    public CompositeStateTracker() {
        super(PendingSource.class, true);
    }

    @Override
    protected Boolean transform(PendingSource value) {
        // An ABVariant under a non-empty id set takes its state straight from the id tracker and
        // skips every rule below.
        if (idTracker.hasIds() && (value instanceof ABVariant)) {
            return idTracker.isEnabled();
        }
        // Starts from the enclosing node's state. A closed gate, or an inactive range for a
        // ListFilter, turns it off. A visible gate or a true id-tracker top then turns it back on,
        // so those two win.
        boolean active = peek();

        if (!gate.isActive()) active = false;
        if (value instanceof ListFilter) {
            if (!rangeTracker.peek()) active = false;
        }
        if (gate.isVisible()) active = true;
        if (idTracker.peek()) active = true;

        return active;
    }
}
