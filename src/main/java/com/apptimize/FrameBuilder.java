package com.apptimize;

class FrameBuilder extends MultiBuilder<FrameBuilder> {
    protected FrameBuilder(Owner source) {
        super(source);
    }

    @Override
    protected FrameBuilder self() {
        return this;
    }
}
