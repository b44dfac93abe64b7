package com.apptimize;

public abstract class LabelBuilderBase<T extends LabelBuilderBase<T>> extends BuilderBase<T, StringEvent> {
    private String label;

    public LabelBuilderBase(Owner source) {
        super(source);
    }

    public T setLabel(String text) {
        this.label = text;
        return self();
    }

    @Override
    public StringEvent build() {
        return new StringEvent(this);
    }
}
