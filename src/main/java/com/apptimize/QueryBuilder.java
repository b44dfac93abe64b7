package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class QueryBuilder<T extends QueryBuilder<T>> extends BuilderBase<T, EventPayload> {
    private int count;
    private Set<Long> ids;
    private List<TimeRange> filters;

    public QueryBuilder(BuilderContext context) {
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
