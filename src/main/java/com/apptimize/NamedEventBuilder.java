/*
 * Concrete builder whose self() returns this, so chained calls keep the NamedEventBuilder type.
 */
package com.apptimize;

class NamedEventBuilder extends TextBuilderBase<NamedEventBuilder> {
    protected NamedEventBuilder(EventKind source) {
        super(source);
    }

    @Override
    protected NamedEventBuilder self() {
        return this;
    }
}
