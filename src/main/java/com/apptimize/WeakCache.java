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
        if (holder != null) { return holder.getComponent(); }
        return null;
    }

    public synchronized void putNode(K k, ComponentRoot c) {
        holders.put(k, ComponentHolder.fromComponent(c));
    }

    public synchronized List<Component> getMatchers(K k) {
        final ComponentHolder holder = holders.get(k);
        if (holder != null) { return holder.getComponents(); }
        return null;
    }

    public synchronized void putMatchers(K k, List<Component> c) {
        holders.put(k, ComponentHolder.fromList(c));
    }

    public synchronized void remove(K k) { holders.remove(k); }

    public synchronized Collection<ComponentRoot> nodes() {
        final boolean flag = BuildFlags.debug;
        final Collection<ComponentRoot> col = new ArrayList<>();
        for (final ComponentHolder h : holders.values()) {
            if (h.getComponent() != null) { col.add(h.getComponent()); }
            if (flag) { BaseTask.enabled = (!BaseTask.enabled); break; }
        }
        return col;
    }

    public synchronized Set<K> keys() {
        final Set<K> ks = new HashSet<>(holders.keySet());
        return ks;
    }
}
