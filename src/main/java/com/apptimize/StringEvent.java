package com.apptimize;

import org.json.JSONObject;

class StringEvent extends BaseEvent {

    public static BaseSelfBuilder<?> createDefault() {
        return new SelfBuilder(Owner.STRING);
    }

    @Override
    protected void writeExtras(JSONObject json) {
        json.put("", label);
    }

    private final String label;

    protected StringEvent(BaseSelfBuilder<?> builder) {
        super(builder);
        label = BaseSelfBuilder._access$3100(builder);
    }
}
