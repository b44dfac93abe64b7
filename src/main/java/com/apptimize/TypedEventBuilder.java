package com.apptimize;

class TypedEventBuilder extends VariableBuilder<TypedEventBuilder> {
    protected TypedEventBuilder(Owner owner) {
        super(owner);
    }

    @Override
    protected TypedEventBuilder self() {
        return this;
    }
}
