/*
 * Collects named Method handles for an owner, then builds a Scheduler over them and registers it
 * with this process's ConnectionManager when one exists. All withMethod calls must come before
 * build, because the same map is handed to the Scheduler.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Registers an owner's methods by name, so that its calls of them can be repeated in the app's other processes. */
class TaskBuilder {
    private final Object owner;
    private final Map<String, Method> methods = new HashMap<>();

    TaskBuilder(Object owner) {
        this.owner = owner;
    }

    TaskBuilder withMethod(String name, Method method) {
        // setAccessible lets the Scheduler invoke private methods. A second method under the same
        // name replaces the first.
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    /**
     * The owner's scheduler, registered under the owner's name with this process's ConnectionManager. A Dispatcher
     * as the source is where it reports the calls it fails to repeat.
     */
    Scheduler build(Object source) {
        ConnectionManager manager = ConnectionManager.current();
        Dispatcher dispatcher = source instanceof Dispatcher ? (Dispatcher) source : null;
        Scheduler scheduler = new Scheduler(Analytics.nameOf(owner), owner, methods, manager, dispatcher);
        // With no current manager, the scheduler is still returned but left unregistered.
        if (manager != null) {
            manager.register(scheduler);
        }
        return scheduler;
    }
}
