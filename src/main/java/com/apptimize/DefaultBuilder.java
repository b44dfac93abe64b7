package com.apptimize;

public class DefaultBuilder extends BaseBuilder<DefaultBuilder> {
    protected DefaultBuilder(Owner owner) {
        super(owner);
    }

    @Override
    public DefaultBuilder self() {
        return this;
    }
}
