/*
 * A builder that carries an int count and creates an IntQuery from itself. setCount returns the
 * concrete subtype, so calls can be chained.
 */
package com.apptimize;

public abstract class CountedBuilder<T extends CountedBuilder<T>> extends BuilderBase<T, IntQuery> {
    /**
     * Stays 0 when setCount is never called.
     */
    int count;

    public CountedBuilder(EventKind context) {
        super(context);
    }

    public T setCount(int count) {
        this.count = count;
        return self();
    }

    @Override
    public IntQuery create() {
        return new IntQuery(this);
    }
}
