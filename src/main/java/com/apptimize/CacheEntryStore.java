/*
 * Keeps values grouped by namespace in a NamespacedValues environment, loaded and saved through a
 * SettingsStore built on the given store handle. The constructor registers two handlers on that
 * settings store. It then builds a scheduler bound by reflection to store and removeNamespace, and
 * finally loads the settings. Each change through those two methods is recorded on the scheduler
 * with the checksum of all values at that moment. After a save, onSaved reports the current
 * checksum to the scheduler. Reads and writes all lock on this object.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class CacheEntryStore implements CacheEntry {
    final static String logTag = CacheEntryStore.class.getSimpleName();

    private SettingsStore settings;
    private ClientConfig clientConfig;
    private Scheduler scheduler;
    NamespacedValues environment = new NamespacedValues();

    /**
     * The settings store and both handlers are set up first, then the scheduler, and refresh comes
     * last, so all of them exist before load runs.
     */
    public CacheEntryStore(StoreHandle cacheHandle, ClientConfig clientConfig) {
        this.settings = new SettingsStore(this, cacheHandle, clientConfig);
        this.clientConfig = clientConfig;
        this.settings.register(SettingsStore.objectSetting, new Register(this));
        this.settings.register(SettingsStore.objectSetting, new Obliterate(this));

        try {
            // The scheduler binds the protected methods store and removeNamespace by name, each
            // under a name from the strings table. getDeclaredMethod needs the exact parameter
            // types, so a changed signature fails here at run time, not at compile time.
            scheduler = new TaskBuilder(this).
                    withMethod(strings[1], CacheEntryStore.class.getDeclaredMethod("store", KeyNamespace.class, Map.class)).
                    withMethod(strings[0], CacheEntryStore.class.getDeclaredMethod("removeNamespace", KeyNamespace.class)).
                    build(clientConfig.getDispatcher());
        } catch (NoSuchMethodException e) {
            // If a lookup fails, the error is logged and construction goes on with the scheduler
            // left null.
            Logger.error(logTag, strings[2], e);
        }

        refresh();
    }

    @Override
    public synchronized void refresh() {
        settings.load();
    }

    @Override
    public void persist() {
        clientConfig.getDispatcher().checkThread();
        settings.saveSoon();
    }

    @Override
    public synchronized void onSaved() {
        clientConfig.getDispatcher().checkThread();
        scheduler.reportChecksum(getChecksum());
    }

    @Override
    public long getChecksum() {
        // The checksum is computed over the merged view of every namespace, so a change in any
        // namespace changes its input.
        return Checks.checksum(environment.getUnmodifiableView());
    }

    // Methods registered with the scheduler.

    protected synchronized boolean store(KeyNamespace ns, Map<String, Object> values) {
        values = new HashMap<>(values); // Protect against external modification.
        // A change is recorded only when mergeValues returns true. The record carries the new
        // checksum, the namespace and the copied map.
        boolean modified = environment.mergeValues(ns, values);
        if (modified) {
            scheduler.record(strings[4], getChecksum(), ns, values);
        }
        return modified;
    }

    protected synchronized void removeNamespace(KeyNamespace ns) {
        environment.removeNamespace(ns);
        // Unlike store, removal is recorded every time, even when the namespace held nothing.
        scheduler.record(strings[3], getChecksum(), ns);
    }

    /**
     * Every reader is synchronized on this store, the same lock held by store and removeNamespace,
     * so no reader runs in the middle of a merge or removal.
     */
    protected synchronized Map<String, Object> getDefaults() {
        return environment.getNamespaceValues(KeyNamespace.DEFAULTS);
    }

    protected synchronized Map<String, Object> getSessionValues() {
        return environment.getNamespaceValues(KeyNamespace.SESSION);
    }

    protected synchronized Map<String, Object> getAllValues() {
        return environment.getUnmodifiableView();
    }

    protected synchronized Map<String, Object> filter(EntryFilter filter) {
        return environment.filter(filter);
    }

    protected synchronized Map<String, Object> getNamespaceValues(KeyNamespace ns) {
        return environment.getNamespaceValues(ns);
    }

    protected synchronized Object getValue(KeyNamespace namespace, String key) {
        return environment.getValue(namespace, key);
    }

    /**
     * By their use above, indexes 1 and 0 name the store and removeNamespace bindings, 2 is the
     * lookup-failure log message, and 4 and 3 label the store and removal records.
     */
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // Reverses the XOR masking applied to the string constants.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 68;
                    break;
                case 1:
                    mask = 45;
                    break;
                case 2:
                    mask = 72;
                    break;
                case 3:
                    mask = 2;
                    break;
                default:
                    mask = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
