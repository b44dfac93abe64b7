/*
 * A builder holding an id set and a list of time ranges, which creates a Query from itself. The
 * setters return the concrete subtype, so calls can be chained.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FilterBuilder<T extends FilterBuilder<T>> extends BuilderBase<T, Query> {
    /**
     * Both fields stay null unless their setters are called, whereas QueryBuilder starts them
     * empty.
     */
    Set<Long> ids;
    List<TimeRange> filters;

    public FilterBuilder(EventKind context) {
        super(context);
    }

    /**
     * Stores the caller's set reference as is, so later changes to that set are seen by the
     * builder.
     */
    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setFilters(List<TimeRange> filters) {
        this.filters = filters;
        return self();
    }

    public T withParams(Map<String, Object> params) {
        return self();
    }

    @Override
    public Query create() {
        return new Query(this);
    }
}
