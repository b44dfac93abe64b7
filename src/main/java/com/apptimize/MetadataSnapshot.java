/*
 * Base for the metadata snapshots. The priority is fixed at construction, while subclasses supply
 * their configs and their own JSON form.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;

/** A metadata snapshot: its priority and the changes (configs) it can apply. */
abstract class MetadataSnapshot {
    private final int priority;

    MetadataSnapshot(int priority) {
        this.priority = priority;
    }

    int getPriority() {
        return priority;
    }

    abstract List<ConfigParser> getConfigs();

    /** This snapshot's JSON: an object for MetadataTree, an array for ArrayValue. */
    abstract Object toJson() throws JSONException;
}
