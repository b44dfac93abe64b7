/*
 * StackTracker of ABVariant nodes whose transform keeps each variant itself, so callers read the
 * enclosing ABVariant back.
 */
package com.apptimize;

class VariantStackTracker extends StackTracker<ABVariant, ABVariant> {

    public VariantStackTracker() {
        super(ABVariant.class, null);
    }

    @Override
    protected ABVariant transform(ABVariant value) {
        return value;
    }
}
