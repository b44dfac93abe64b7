package com.apptimize;

class TextBuilder2 extends TextBuilderBase<TextBuilder2> {
    protected TextBuilder2(Owner source) {
        super(source);
    }

    @Override
    protected TextBuilder2 self() {
        return this;
    }
}
