/*
 * Walks the tree accepting every node and gathers keys into a HashSet, so duplicates count once.
 * The gate and idTracker fields must be set before the walk begins.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Collects the keys of the rollout rules whose rules let the user in, and of the variants forced on the user. */
class KeyCollector extends AcceptAllFilter {
    IdSetTracker idTracker;
    Gate gate;
    final Set<String> keys = new HashSet<String>();

    @Override
    public boolean visit(ActivityFilter node) {
        if (gate.isActive()) {
            // The node is cast to Payload, so an ActivityFilter that is not one throws
            // ClassCastException here.
            keys.add(((Payload) node).getKey());
        }
        return true;
    }

    @Override
    public boolean visit(Sample node) {
        if (idTracker.isEnabled()) {
            keys.add(node.getKey());
        }
        return true;
    }
}
