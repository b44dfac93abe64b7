/*
 * Synchronized set of names kept in first-seen order; repeats are dropped, and toJson copies the
 * current names into a new array.
 */
package com.apptimize;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;

/** Records the names of the configs and actions the tracked views have shown; the reporter sends them. */
class ViewTreeHook {
    private final Set<String> shown = new LinkedHashSet<>();

    ViewTreeHook(ComponentTree tree) {
    }

    synchronized void track(String name) {
        shown.add(name);
    }

    synchronized JSONArray toJson() {
        return new JSONArray(shown);
    }
}
