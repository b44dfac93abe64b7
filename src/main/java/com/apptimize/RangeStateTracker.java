/*
 * Marks a ListFilter node active only when its parent is active and the counter's value lies in
 * one of the filter's ranges. Each range includes its min and excludes its max.
 */
package com.apptimize;

class RangeStateTracker extends StackTracker<ListFilter, Boolean> {

    /**
     * Must be set before the first push, because transform reads it for every range.
     */
    Counter counter;

    public RangeStateTracker() {
        super(ListFilter.class, true);
    }

    @Override
    protected Boolean transform(ListFilter value) {
        boolean has = false;
        boolean active = peek();
        // With counter 5, a range of 3 to 5 fails and a range of 5 to 8 succeeds. When
        // BuildConfig.shortCircuit is set, only the first range is checked.
        for (Range range : value.getRange().getRanges()) {
            if (active && counter.getValue() >= range.getMin()) {
                if (counter.getValue() < range.getMax()) { has = true; break; }
            }
            if (BuildConfig.shortCircuit) break;
        }
        return has;
    }
}
