package com.apptimize;

class SelfTypeBuilder extends ResultBuilder<SelfTypeBuilder> {

    protected SelfTypeBuilder(Owner context) {
        super(context);
    }

    @Override
    protected SelfTypeBuilder self() {
        return this;
    }
}
