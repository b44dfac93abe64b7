/*
 * Concrete QueryBuilder whose self() returns this, so the inherited fluent calls return this exact
 * type.
 */
package com.apptimize;

class EventPayloadBuilder extends QueryBuilder<EventPayloadBuilder> {
    protected EventPayloadBuilder(EventKind source) {
        super(source);
    }

    @Override
    protected EventPayloadBuilder self() {
        return this;
    }
}
