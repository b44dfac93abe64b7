/*
 * Concrete subclasses of this self-typed builder get a BaseQuery built from the builder itself.
 */
package com.apptimize;

public abstract class BaseBuilder<T extends BaseBuilder<T>> extends BuilderBase<T, BaseQuery> {

    public BaseBuilder(EventKind context) {
        super(context);
    }

    @Override
    public BaseQuery create() {
        return new BaseQuery(this);
    }
}
