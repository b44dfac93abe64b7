/*
 * Visitor that, during a tree walk, records value nodes and config actions only while the identity
 * stack has a current entry and the gate is active. A later value with the same name replaces an
 * earlier one in overrides.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/** Collects the values and configs of the rollout rules (Payload) whose rules let the user in. */
class OverrideCollector extends AcceptAllFilter {
    private final Map<String, Variant> overrides;
    private final List<ConfigParser> filters;
    /**
     * stack and gate must be set before the walk, because visit reads both without null checks.
     */
    IdentityStackHandler stack;
    Gate gate;

    OverrideCollector(Map<String, Variant> overrides, Map<String, Long> published, List<ConfigParser> filters,
                      ClientConfig config) {
        this.overrides = overrides;
        this.filters = filters;
    }

    @Override
    public boolean visit(NamedValue node) {
        if (stack.peek() != null && gate.isActive()) {
            // The cast requires every NamedValue reached here to be a Variant.
            overrides.put(((Variant) node).getName(), (Variant) node);
        }
        // Returns true so the walk goes on whether or not the node was kept.
        return true;
    }

    @Override
    public boolean visit(Action node) {
        if (stack.peek() != null && gate.isActive()) {
            filters.add((ConfigParser) node);
        }
        return true;
    }
}
