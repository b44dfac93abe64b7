package com.apptimize;

class ViewBuilder extends TimedBuilder<ViewBuilder> {
    protected ViewBuilder(Owner source) {
        super(source);
    }

    @Override
    protected ViewBuilder self() {
        return this;
    }
}
