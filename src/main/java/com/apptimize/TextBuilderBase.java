/*
 * A builder base that produces a NamedEvent. setLabel stores the text and returns self() for
 * chaining, and create passes the whole builder to the NamedEvent constructor.
 */
package com.apptimize;

public abstract class TextBuilderBase<T extends TextBuilderBase<T>> extends BuilderBase<T, NamedEvent> {
    String label;

    public TextBuilderBase(EventKind source) {
        super(source);
    }

    public T setLabel(String text) {
        this.label = text;
        return self();
    }

    @Override
    public NamedEvent create() {
        return new NamedEvent(this);
    }
}
