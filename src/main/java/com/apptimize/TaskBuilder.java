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
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    /** The owner's scheduler, registered under the owner's name with this process's ConnectionManager. */
    Scheduler build(Object source) {
        ConnectionManager manager = ConnectionManager.current();
        Scheduler scheduler = new Scheduler(Analytics.nameOf(owner), owner, methods, manager);
        if (manager != null) {
            manager.register(scheduler);
        }
        return scheduler;
    }
}
