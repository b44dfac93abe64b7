/*
 * A concrete TimedBuilder whose self() returns this, so chained calls keep this type.
 */
package com.apptimize;

class TimedEventBuilder extends TimedBuilder<TimedEventBuilder> {
    protected TimedEventBuilder(EventKind source) {
        super(source);
    }

    @Override
    protected TimedEventBuilder self() {
        return this;
    }
}
