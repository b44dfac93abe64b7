/*
 * A builder base that stores an optional label and builds a StringEvent from itself. setLabel
 * returns self() so calls keep chaining in the subclass type.
 */
package com.apptimize;

public abstract class LabelBuilderBase<T extends LabelBuilderBase<T>> extends BuilderBase<T, StringEvent> {
    String label;

    public LabelBuilderBase(EventKind source) {
        super(source);
    }

    public T setLabel(String text) {
        this.label = text;
        return self();
    }

    @Override
    public StringEvent create() {
        return new StringEvent(this);
    }
}
