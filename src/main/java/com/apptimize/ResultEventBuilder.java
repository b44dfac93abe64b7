/*
 * Concrete ResultBuilder whose self() returns this, so chained calls keep this type.
 */
package com.apptimize;

class ResultEventBuilder extends ResultBuilder<ResultEventBuilder> {

    protected ResultEventBuilder(EventKind context) {
        super(context);
    }

    @Override
    protected ResultEventBuilder self() {
        return this;
    }
}
