/*
 * A concrete LabelBuilderBase whose self() returns this, so the base's chained calls return a
 * StringEventBuilder.
 */
package com.apptimize;

class StringEventBuilder extends LabelBuilderBase<StringEventBuilder> {

    protected StringEventBuilder(EventKind context) { super(context); }

    @Override
    protected StringEventBuilder self() {
        return this;
    }
}
