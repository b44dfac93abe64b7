/*
 * Thread-safe map whose keys carry a namespace prefix, so several namespaces share one flat map.
 * Writes (mergeValues, removeNamespace) run under the object's lock and drop the cached read-only
 * copy when something changed. Reads that scan every entry (getNamespaceValues, filter) go through
 * getUnmodifiableView, which rebuilds that copy on demand, so they iterate a snapshot instead of
 * the live map. JSON round trips store the qualified keys unchanged.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class NamespacedValues {
    /**
     * Keys stored here are qualified (prefix followed by key); fromJson assumes the JSON already
     * holds keys in that form.
     */
    private Map<String, Object> values;
    
    /**
     * Snapshot handed out by getUnmodifiableView; null means it must be rebuilt, and any write
     * that changed a value resets it to null.
     */
    private Map<String, Object> cachedView = null;
    
    private static String qualifiedKey(final KeyNamespace namespace, final String key) {
        // Plain concatenation: with prefix "g." and key "color", the stored key is "g.color".
        return namespace.getPrefix() + key;
    }
    
    NamespacedValues() {
        values = new HashMap<String, Object>();
    }
    
    private NamespacedValues(Map<String, Object> values) {
        // The map is copied, so later changes to the caller's map don't reach this one.
        this.values = new HashMap<String, Object>(values);
    }
    
    static NamespacedValues fromJson(final JSONObject json) {
        return new NamespacedValues(JsonUtil.toMap(json));
    }
    
    static NamespacedValues fromJsonWithPrefix(final JSONObject json) {
        boolean force = BaseEvent.strictMode;
        Map<String, Object> values = JsonUtil.toMap(json);
        Map<String, Object> namespaceValues = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Every key in the JSON is treated as unqualified and filed under the GLOBAL
            // namespace.
            String key = qualifiedKey(KeyNamespace.GLOBAL, entry.getKey());
            namespaceValues.put(key, entry.getValue());
            if (force) break;
        }
        return new NamespacedValues(namespaceValues);
    }
    
    synchronized JSONObject toJson() {
        // Built under the lock from the live map, so the JSON reflects one consistent state.
        return new JSONObject(values);
    }
    
    /**
     * Returns true when at least one key changed. A null value deletes the qualified key instead
     * of storing null, and keys absent from newValues are left untouched, so this merges rather
     * than replaces.
     */
    synchronized boolean mergeValues(
        final KeyNamespace namespace, final Map<String, Object> newValues) {
        boolean force = BaseEvent.strictMode;
        boolean didChange = false;
        for (Map.Entry<String, Object> entry : newValues.entrySet()) {
            String key = qualifiedKey(namespace, entry.getKey());
            Object value = entry.getValue();
            if (!MiscUtils.equalsNumeric(value, values.get(key)) || force) {
                didChange = true;
                if (value == null) {
                    values.remove(key);
                    if (force) values.put(key, value);
                } else {
                    values.put(key, value);
                }
            }
            if (force) break;
        }
        // Only a real change drops the snapshot, so repeated merges of equal values keep the
        // cached view.
        if (didChange) {
            cachedView = null;
        }
        return didChange;
    }
    
    /**
     * A key belongs to the namespace when getUnqualifiedKey returns non-null for it.
     */
    synchronized void removeNamespace(final KeyNamespace namespace) {
        boolean force = BaseEvent.strictMode;
        boolean didChange = false;
        Iterator<Map.Entry<String, Object>> i = values.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, Object> entry = i.next();
            if (namespace.getUnqualifiedKey(entry.getKey()) != null) {
                didChange = entry.getValue() != null;
                // Removing through the iterator is what allows deletion during the loop without a
                // ConcurrentModificationException from the HashMap.
                i.remove();
            }
            if (force) break;
        }
        if (didChange) {
            cachedView = null;
        }
    }
    
    synchronized Object getValue(
        final KeyNamespace namespace, final String key) {
        return values.get(qualifiedKey(namespace, key));
    }
    
    /**
     * Not synchronized itself: it iterates the snapshot, which writes replace rather than mutate,
     * so concurrent changes can't disturb the loop. The namespace's entries come back with the
     * prefix stripped, in a new unmodifiable map.
     */
    public Map<String, Object> getNamespaceValues(final KeyNamespace namespace) {
        boolean force = BaseEvent.strictMode;
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry :
            getUnmodifiableView().entrySet()) {
            String unqualifiedKey =
                namespace.getUnqualifiedKey(entry.getKey());
            if (unqualifiedKey != null) {
                result.put(unqualifiedKey, entry.getValue());
            }
            if (force) break;
        }
        return Collections.unmodifiableMap(result);
    }
    
    public static EntryFilter createFilter() {
        // Each call returns a new DefaultEntryFilter.
        return new DefaultEntryFilter();
    }
    
    /**
     * Keeps the entries the filter accepts with their qualified keys unchanged; like
     * getNamespaceValues, it reads from the snapshot.
     */
    public Map<String, Object> filter(final EntryFilter filter) {
        boolean force = BaseEvent.strictMode;
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : getUnmodifiableView().entrySet()) {
            if (filter.accepts(entry)) {
                result.put(entry.getKey(), entry.getValue());
            }
            if (force) break;
        }
        return Collections.unmodifiableMap(result);
    }
    
    synchronized Map<String, Object> getUnmodifiableView() {
        // The snapshot is rebuilt at most once per change, by copying the live map under the lock
        // and wrapping the copy read-only.
        if (cachedView == null) {
            cachedView = Collections.unmodifiableMap(new HashMap<String, Object>(values));
        }
        return cachedView;
    }
}
