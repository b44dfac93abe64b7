/*
 * Concrete builder over BaseBuilder whose self() returns this, so chained setters yield a
 * DefaultBuilder.
 */
package com.apptimize;

public class DefaultBuilder extends BaseBuilder<DefaultBuilder> {
    protected DefaultBuilder(EventKind owner) {
        super(owner);
    }

    @Override
    public DefaultBuilder self() {
        return this;
    }
}
