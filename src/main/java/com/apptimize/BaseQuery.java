package com.apptimize;

import org.json.JSONObject;

/** A query with only the common fields. */
class BaseQuery extends BaseEvent {
    protected BaseQuery(BaseBuilder<?> builder) {
        super(builder);
    }

    @Override
    protected void writeExtras(JSONObject json) {
    }
}
