package com.apptimize;

class NamedEventBuilder extends TextBuilderBase<NamedEventBuilder> {
    protected NamedEventBuilder(Owner source) {
        super(source);
    }

    @Override
    protected NamedEventBuilder self() {
        return this;
    }
}
