package com.apptimize;

class EventPayloadBuilder extends QueryBuilder<EventPayloadBuilder> {
    protected EventPayloadBuilder(Owner source) {
        super(source);
    }

    @Override
    protected EventPayloadBuilder self() {
        return this;
    }
}
