/*
 * Concrete counted-event builder whose self() returns this, which closes the self-typed generic
 * chain of CountedBuilder.
 */
package com.apptimize;

class CountedEventBuilder extends CountedBuilder<CountedEventBuilder> {
    protected CountedEventBuilder(EventKind owner) {
        super(owner);
    }

    @Override
    protected CountedEventBuilder self() {
        return this;
    }
}
