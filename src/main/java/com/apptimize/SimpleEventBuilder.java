/*
 * Concrete SimpleEvent builder whose self() returns this, so the setters inherited from
 * BuilderBase return a SimpleEventBuilder.
 */
package com.apptimize;

/**
 * Builder for SimpleEvent
 */
public class SimpleEventBuilder extends SimpleBuilder<SimpleEventBuilder> {
    protected SimpleEventBuilder(EventKind owner) {
        super(owner);
    }

    @Override
    public SimpleEventBuilder self() {
        return this;
    }
}
