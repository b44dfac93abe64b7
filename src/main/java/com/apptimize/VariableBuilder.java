/*
 * Builder for VariableEvent that adds a key string, a VariableKey and an extras map to the common
 * builder fields. create passes the builder itself to the VariableEvent constructor.
 */
package com.apptimize;

import java.util.Map;

/**
 * Generic builder for creating a VariableEvent
 *
 * @param <T> SelfType
 */
public abstract class VariableBuilder<T extends VariableBuilder<T>> extends BuilderBase<T, VariableEvent> {
    public VariableBuilder(EventKind owner) {
        super(owner);
    }

    public T setKey(String key) {
        this.key = key;
        return self();
    }

    public T setVariableKey(VariableKey variableKey) {
        this.variableKey = variableKey;
        return self();
    }

    public T setExtras(Map<String, Object> extras) {
        // Stores the caller's map itself, not a copy.
        this.extras = extras;
        return self();
    }

    @Override
    public VariableEvent create() {
        return new VariableEvent(this);
    }

    String key;
    private VariableKey variableKey;
    Map<String, Object> extras;

    /**
     * Replaces the null default from BuilderBase with the stored VariableKey, which stays null
     * until it is set.
     */
    @Override
    public VariableKey getVariableKey() {
        return variableKey;
    }
}
