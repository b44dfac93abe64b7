/*
 * A builder for EventPayload that gathers a count, an id set and a list of time ranges, each set
 * through a chainable setter.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class QueryBuilder<T extends QueryBuilder<T>> extends BuilderBase<T, EventPayload> {
    int count;
    /**
     * These start as immutable empty collections, so a payload built without setIds or setFilters
     * sees empty, non-null values. The count defaults to 0.
     */
    Set<Long> ids = Collections.emptySet();
    List<TimeRange> filters = Collections.emptyList();

    public QueryBuilder(EventKind context) {
        super(context);
    }

    public T setCount(int count) {
        this.count = count;
        return self();
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setFilters(List<TimeRange> filters) {
        this.filters = filters;
        return self();
    }

    @Override
    public EventPayload create() {
        return new EventPayload(this);
    }
}
