/*
 * Overrides add only to narrow its return type, so calls chain without casts; the segment still
 * goes to PipelineBuilder.
 */
package com.apptimize;

/** A pipeline whose add() chains as a VisitorChain. */
class VisitorChain extends PipelineBuilder {
    VisitorChain(ElementVisitor seed) {
        super(seed);
    }

    @Override
    public VisitorChain add(StackTracker<?, ?> segment) {
        super.add(segment);
        return this;
    }
}
