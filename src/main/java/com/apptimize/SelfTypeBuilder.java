package com.apptimize;

class SelfTypeBuilder extends ResultBuilder<SelfTypeBuilder> {

    protected SelfTypeBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected SelfTypeBuilder self() {
        return this;
    }
}
