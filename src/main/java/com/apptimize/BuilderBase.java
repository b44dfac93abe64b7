/*
 * Holds the fields shared by all event builders: an owner, a name, timing values and a property
 * map. Each setter stores its value and returns self(), so calls chain on the concrete builder
 * type. The create method of a subclass then turns the collected state into the event.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Fluent base for builders that create an event.
 *
 * BuilderBase should not be instantiated directly.
 *
 * @param <T> The concrete builder type, returned by each setter for chaining
 * @param <E> The constructed event type
 */
public abstract class BuilderBase<T extends BuilderBase<T, E>, E extends BaseEvent> implements Serializable {
    private static final long serialVersionUID = 0;

    /**
     * Subclasses return this, which lets setters hand back the concrete type without a cast.
     */
    protected abstract T self();

    final EventKind owner;
    String name;
    /**
     * The timing fields stay 0 unless their setter is called.
     */
    long time;
    long durationMs;
    long startTime;
    long delayMs;
    long endTime;
    /**
     * Starts as an empty mutable map. setProperties replaces it with the caller's map reference,
     * so the caller's later changes show here, and null is accepted.
     */
    Map<String, Object> properties = new HashMap<>();

    public BuilderBase(EventKind owner) {
        this.owner = owner;
    }

    public EventKind getOwner() {
        return owner;
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setTime(long time) {
        this.time = time;
        return self();
    }

    public T setDurationMs(long durationMs) {
        this.durationMs = durationMs;
        return self();
    }

    public T setStartTime(long startTime) {
        this.startTime = startTime;
        return self();
    }

    public T setDelayMs(long delayMs) {
        this.delayMs = delayMs;
        return self();
    }

    public T setEndTime(long endTime) {
        this.endTime = endTime;
        return self();
    }

    public T setProperties(Map<String, Object> properties) {
        this.properties = properties;
        return self();
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public abstract E create();

    public long getStartTime() {
        return startTime;
    }

    public long getDelayMs() {
        return delayMs;
    }

    /**
     * Returns null here; VariableBuilder overrides it to return its stored key.
     */
    public VariableKey getVariableKey() {
        return null;
    }
}
