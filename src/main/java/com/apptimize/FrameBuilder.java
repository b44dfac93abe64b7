/*
 * A concrete MultiBuilder whose self() returns this, so chained setters keep the FrameBuilder
 * type.
 */
package com.apptimize;

class FrameBuilder extends MultiBuilder<FrameBuilder> {
    protected FrameBuilder(EventKind source) {
        super(source);
    }

    @Override
    protected FrameBuilder self() {
        return this;
    }
}
