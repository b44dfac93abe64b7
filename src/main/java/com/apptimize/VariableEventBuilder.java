/*
 * Concrete builder that closes the self-typed VariableBuilder chain, so inherited setters return
 * this class.
 */
package com.apptimize;

class VariableEventBuilder extends VariableBuilder<VariableEventBuilder> {
    protected VariableEventBuilder(EventKind owner) {
        super(owner);
    }

    @Override
    protected VariableEventBuilder self() {
        return this;
    }
}
