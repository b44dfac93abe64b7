package com.apptimize;

class SelfBuilder extends LabelBuilderBase<SelfBuilder> {

    protected SelfBuilder(Owner context) { super(context); }

    @Override
    protected SelfBuilder self() {
        return this;
    }
}
