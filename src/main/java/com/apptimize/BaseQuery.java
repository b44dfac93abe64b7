/*
 * Adds nothing to SimpleEvent; the builder is passed straight to it.
 */
package com.apptimize;

/** A query with only the common fields. */
class BaseQuery extends SimpleEvent {
    protected BaseQuery(BaseBuilder<?> builder) {
        super(builder);
    }
}
