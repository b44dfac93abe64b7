package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J4 experiment state, J5 local storage, J18 dynamic variables. */
@RunWith(RobolectricTestRunner.class)
public class StateStorageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ClientConfig config = new ClientConfig(app, new ApptimizeOptions());
    private final List<Object> sent = new ArrayList<>();
    private ConnectionManager hub;

    // The database's file name is hidden (""), so a real database never opens (see the J5 test): J4 runs over the
    // session the database gives before its file exists, the program's NullTransaction.
    private final StoreHandle beforeDatabase = () -> new SyncCallback() {
        public StoreSession getTransaction() { return new NullTransaction(null); }
        public ChangeListener getWriteTransaction() { return null; }
        public void onComplete() { }
    };

    @Before
    public void mirrorInto() {
        hub = new ConnectionManager(true);
        hub.attach(new EventSink() {
            int getPid() { return 0; }
            void bind() { }
            void reportEvent(String key, String event, long sequence, Object[] params) { sent.add(sequence); }
            void reportValue(String key, String event, long sequence, Object[] params) { sent.add(Arrays.asList(params)); }
            void setListener(EventListener2 listener) { }
            void requestSync() { }
            void flush() { }
            void close() { }
        });
    }

    private ExperimentState state(long id) throws Exception {
        return new ExperimentState(new Experiment(id, new JSONObject(), config));
    }

    private static Map<Long, ExperimentState> features(ExperimentState... states) {
        Map<Long, ExperimentState> map = new HashMap<>();
        for (ExperimentState s : states) map.put(s.experiment.getId(), s);
        return map;
    }

    @Test
    public void experimentMetricsChangeTheStateAndAreMirrored() throws Exception {
        ExperimentManager manager = new ExperimentManager(beforeDatabase, config);
        ExperimentState a = state(1), b = state(2);
        manager.updateEntries(features(a, b), Arrays.asList(a, b));
        manager.incrementMetric("m", 2);
        manager.incrementMetric("m", 3);
        manager.setMetric("n", 1);
        manager.removeEntry(2L);
        assertEquals(5.0, a.variant.values.get("m"), 0);
        assertTrue(b.variant.values.isEmpty());
        assertEquals(5, manager.getState().getVersion());
        manager.onSaved();
        assertEquals(Arrays.asList(Arrays.asList("m", 2.0), Arrays.asList("m", 3.0), Arrays.asList("n", 1.0),
                Arrays.asList(2L), manager.getSequence()), sent);
    }

    @Test
    public void applyStateKeepsOnlyNewerStates() throws Exception {
        ExperimentManager manager = new ExperimentManager(beforeDatabase, config);
        ExperimentState a = state(1), b = state(2);
        manager.updateEntries(features(a, b), Arrays.asList(a, b));
        manager.applyState(new Results(features(), Arrays.asList(state(1)), 3));
        assertEquals(3, manager.getVersion());
        assertEquals(Arrays.asList(b), manager.getState().getExperiments());
        manager.applyState(new Results(features(), Arrays.asList(state(2)), 2));
        manager.applyState(new Results(features(), Arrays.asList(state(2)), 3));
        assertEquals(Arrays.asList(b), manager.getState().getExperiments());
        try {
            manager.applyState(new Results(features(), Collections.<ExperimentState>emptyList(), -1));
            fail();
        } catch (IllegalStateException expected) {
            assertEquals(3, manager.getVersion());
        }
    }

    @Test
    public void cacheEntryStoreKeepsValuesByNamespace() {
        CacheEntryStore store = new CacheEntryStore(beforeDatabase, config);
        Map<String, Object> values = Collections.<String, Object>singletonMap("a", 1);
        assertTrue(store.store(KeyNamespace.DEFAULTS, values));
        assertFalse(store.store(KeyNamespace.DEFAULTS, values));
        assertEquals(values, store.getDefaults());
        // every namespace prefix is hidden (""), so the session namespace reads the same keys
        assertEquals(values, store.getSessionValues());
        assertEquals(Arrays.asList(Arrays.asList(KeyNamespace.DEFAULTS, values)), sent);
    }

    @Test
    public void removingANamespaceDropsItsValues() {
        CacheEntryStore store = new CacheEntryStore(beforeDatabase, config);
        store.store(KeyNamespace.SESSION, Collections.<String, Object>singletonMap("s", true));
        long before = store.getSequence();
        store.removeNamespace(KeyNamespace.SESSION);
        assertTrue(store.getSessionValues().isEmpty());
        assertNotEquals(before, store.getSequence());
        assertEquals(Arrays.asList(KeyNamespace.SESSION), sent.get(1));
    }

    private static boolean passedThrough(Throwable e, String method) {
        for (StackTraceElement frame : e.getStackTrace()) {
            if (frame.getClassName().equals(DatabaseHelper.class.getName()) && frame.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void settingsReachTheDatabaseAndStopAtItsHiddenFileName() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        StoreHandle handle = DatabaseHelper.getInstance(app, StorageMode.PRIMARY, executor);
        assertSame(handle, DatabaseHelper.getInstance(app, StorageMode.PRIMARY, executor));
        try { // load: the read session asks for the database file, getDatabasePath("")
            new CacheEntryStore(handle, config);
            fail();
        } catch (StringIndexOutOfBoundsException e) {
            assertTrue(passedThrough(e, "getTransaction"));
        }
        SettingsStore settings = new SettingsStore(new CacheEntryStore(beforeDatabase, config), handle, config);
        try { // save: the write session opens the database file
            settings.save();
            fail();
        } catch (StringIndexOutOfBoundsException e) {
            assertTrue(passedThrough(e, "getWriteTransaction"));
        }
    }

    @Test
    public void debouncedSaveRunsAgainAfterItRan() throws Exception {
        Semaphore runs = new Semaphore(0);
        DebouncedScheduler timer = config.getTimers().create(new Completion() {
            public void run() { runs.release(); }
        });
        timer.runNow();
        assertTrue(runs.tryAcquire(5, TimeUnit.SECONDS));
        timer.runNow();
        assertTrue(runs.tryAcquire(5, TimeUnit.SECONDS));
    }

    @Test
    public void preferenceTasksReadAndWriteThroughTheStore() {
        PreferencesStore prefs = PreferencesStore.getInstance();
        prefs.putString(app, "s", "v");
        prefs.putBoolean(app, "b", true);
        assertEquals("v", prefs.getString(app, "s", null));
        assertTrue(prefs.getBoolean(app, "b", false));
        Date date = new Date(1234), fallback = new Date(1);
        prefs.update(app, new DateWriteAction(prefs, "d", date));
        AtomicReference<Object> read = new AtomicReference<>();
        new DateFromPrefsTask(prefs, app, "d", read, fallback).run();
        assertEquals(date, read.get());
        new LongFromPrefsTask(prefs, read, app, "d", 0).run();
        assertEquals(1234L, read.get());
        prefs.update(app, new PreferencesClearer(prefs));
        assertFalse(prefs.getBoolean(app, "b", false));
        new DateFromPrefsTask(prefs, app, "d", read, fallback).run();
        assertEquals(fallback, read.get());
    }

    static final class Variables extends VariableBuilder<Variables> {
        Variables() { super(Owner.DEFAULT); }
        @Override protected Variables self() { return this; }
    }

    @Test
    public void variablePrefixesMapToTypesAndBuilderMakesEvent() throws Exception {
        // all prefixes are the hidden "": the five puts share one key and the last type stays
        assertEquals(Collections.singletonMap(KeyNamespace.STRING.getPrefix(), VariableKey.ARRAY), BaseEvent.prefixTypes);
        VariableEvent event = new Variables().setKey("k").setVariableKey(VariableKey.DOUBLE)
                .setExtras(Collections.<String, Object>singletonMap("x", 1)).create();
        // every key is "": the extras, written last, are what the event's JSON holds
        JSONObject json = event.toJson();
        assertEquals(1, json.length());
        assertEquals(1, json.getJSONObject("").getInt("x"));
    }
}
