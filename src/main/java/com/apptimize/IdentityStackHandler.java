/*
 * Pushes each ActivityFilter node itself, so peek returns the innermost enclosing filter, or null
 * when none has been pushed.
 */
package com.apptimize;

class IdentityStackHandler extends StackTracker<ActivityFilter, ActivityFilter> {
    public IdentityStackHandler() {
        super(ActivityFilter.class, null);
    }

    @Override
    protected ActivityFilter transform(ActivityFilter value) {
        return value;
    }
}
