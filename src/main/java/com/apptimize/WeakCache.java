/*
 * Maps keys to ComponentHolder entries that wrap either one ComponentRoot or a list of Component
 * matchers. Every access locks on the cache. Putting either kind of entry under a key replaces
 * whatever holder was there. With weak holding, entries can disappear once their key is no longer
 * referenced elsewhere.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class WeakCache<K> {
    private Map<K, ComponentHolder> holders;

    public WeakCache(boolean weak) {
        // A WeakHashMap is kept only when weak is true and BuildFlags.debug is false; every other
        // case uses a strong HashMap.
        if (weak) {
            holders = new WeakHashMap<>();
            if (!BuildFlags.debug) {
                return;
            }
        }
        holders = new HashMap<>();
    }

    public synchronized ComponentRoot getNode(K k) {
        final ComponentHolder holder = holders.get(k);
        // A key with no entry gives null.
        if (holder != null) { return holder.getComponent(); }
        return null;
    }

    public synchronized void putNode(K k, ComponentRoot node) {
        holders.put(k, ComponentHolder.fromComponent(node));
    }

    public synchronized List<Component> getMatchers(K k) {
        final ComponentHolder holder = holders.get(k);
        if (holder != null) { return holder.getComponents(); }
        return null;
    }

    public synchronized void putMatchers(K k, List<Component> matchers) {
        holders.put(k, ComponentHolder.fromList(matchers));
    }

    public synchronized void remove(K k) { holders.remove(k); }

    public synchronized Collection<ComponentRoot> nodes() {
        final boolean flag = BuildFlags.debug;
        final Collection<ComponentRoot> nodes = new ArrayList<>();
        for (final ComponentHolder holder : holders.values()) {
            // Holders whose component is null are skipped.
            if (holder.getComponent() != null) { nodes.add(holder.getComponent()); }
            if (flag) { BaseTask.enabled = (!BaseTask.enabled); break; }
        }
        return nodes;
    }

    public synchronized Set<K> keys() {
        // Returns a copy of the keys, so callers can iterate it while other threads change the
        // cache.
        return new HashSet<>(holders.keySet());
    }
}
