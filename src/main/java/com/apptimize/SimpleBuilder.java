package com.apptimize;

/**
 * Base class for builders that create a SimpleEvent
 *
 * @param <T> Self-type of the builder (usually subclass)
 */
public abstract class SimpleBuilder<T extends SimpleBuilder<T>> extends BuilderBase<T, SimpleEvent> {
    public SimpleBuilder(EventKind owner) {
        super(owner);
    }

    @Override
    public SimpleEvent create() {
        return new SimpleEvent(this);
    }
}
