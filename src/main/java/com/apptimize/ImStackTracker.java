package com.apptimize;

class ImStackTracker extends StackTracker<ABVariant, ABVariant> {

    public ImStackTracker() {
        super(ABVariant.class, null);
    }

    @Override
    protected ABVariant transform(ABVariant value) {
        return value;
    }
}
