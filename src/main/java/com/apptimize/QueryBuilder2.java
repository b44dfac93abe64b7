package com.apptimize;

class QueryBuilder2 extends QueryBuilder<QueryBuilder2> {
    protected QueryBuilder2(Owner source) {
        super(source);
    }

    @Override
    protected QueryBuilder2 self() {
        return this;
    }
}
