/*
 * Robolectric tests that start the library against the test application and check what it keeps:
 * experiment metrics and versioned experiment state, namespaced cached values with their checksum,
 * settings over the database, preference read and write tasks, and variable events. start() sets
 * the library up and then connects a Messenger under id 4242 whose handler copies every message it
 * gets into other, so the calls the parts pass on can be compared afterwards. mirrored() must be
 * read after the actions under test, because it first idles the main looper that runs that
 * handler. applied() hands the bus two fresh experiment states so the manager has entries to
 * change, and the preferences test alone skips start().
 */
package com.apptimize;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.*;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Experiment state, local storage and dynamic variables, from the start. Keys and names are all "". */
@RunWith(RobolectricTestRunner.class)
public class StateStorageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Message.obtain(m) keeps a copy, because the looper recycles each message once its handler
     * returns and the original's fields are then cleared.
     */
    private final List<Message> other = new ArrayList<>();

    // Starts the library; a Messenger stands in for another of the app's processes that made its handshake with the
    // start's ConnectionManager, so what the parts send through the start's ServiceClient reaches it.
    private void start() {
        Apptimize.setup(app, new ApptimizeOptions());
        // The handler runs on the main looper, so messages sent to this Messenger wait in that
        // queue until mirrored() idles it.
        Apptimize.connections.connect(4242, new Messenger(new Handler(Looper.getMainLooper(), m -> other.add(Message.obtain(m)))));
    }

    // What the other process got: a mirrored call's arguments, or "check" for a checksum check.
    private List<Object> mirrored() {
        // Runs every queued handler callback first; without it, messages sent during the test
        // could still be missing from other.
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> got = new ArrayList<>();
        for (Message m : other) {
            // Messages with what 2 are skipped and what 1 becomes the marker "check"; any other
            // carries the call's arguments as a serialized Object[], turned into a List because
            // assertEquals compares arrays by identity.
            if (m.what != 2) got.add(m.what == 1 ? "check" : asList((Object[]) m.getData().getSerializable("")));
        }
        return got;
    }

    private ExperimentState state(long id) throws Exception {
        // Each call makes a new state around an experiment with the given id and an empty JSON
        // body, built with the library's current config.
        return new ExperimentState(new Experiment(id, new JSONObject(), Apptimize.config));
    }

    private ExperimentState[] applied() throws Exception {
        ExperimentState a = state(1), b = state(2);
        Map<Long, ExperimentState> features = new HashMap<>();
        features.put(1L, a);
        features.put(2L, b);
        // Both states go into the feature map under their ids and into the list in the order a, b,
        // with version 0, the baseline that the version checks below compare against.
        Apptimize.bus.applyResults(new Results(features, asList(a, b), 0)); // as ResultsApplyTask does
        return new ExperimentState[]{a, b};
    }

    @Test
    public void experimentMetricsChangeTheStateAndAreMirrored() throws Exception {
        start();
        ExperimentManager manager = Apptimize.experiments;
        ExperimentState[] s = applied();
        // The two increments add up, 2 + 3 giving the 5.0 checked below, while setMetric sets n to
        // 1 outright.
        manager.incrementMetric("m", 2);
        manager.incrementMetric("m", 3);
        manager.setMetric("n", 1);
        manager.removeEntry(2L);
        assertEquals(5.0, s[0].variant.values.get("m"), 0);
        assertTrue(s[1].variant.values.isEmpty());
        assertEquals(5, manager.getState().getVersion());
        manager.onSaved();
        // The ints 2, 3 and 1 come back as 2.0, 3.0 and 1.0, so the mirrored arguments are
        // doubles; removeEntry's id arrives as a Long, and the check from onSaved comes last,
        // after the four changes in their call order.
        assertEquals(asList(asList("m", 2.0), asList("m", 3.0), asList("n", 1.0), asList(2L), "check"), mirrored());
    }

    @Test
    public void applyStateKeepsOnlyNewerStates() throws Exception {
        start();
        ExperimentManager manager = Apptimize.experiments;
        ExperimentState b = applied()[1];
        // Version 3 is above the 0 set by applied(), so this result is taken and the version moves
        // to 3.
        manager.applyState(new Results(new HashMap<>(), asList(state(1)), 3));
        assertEquals(3, manager.getVersion());
        assertEquals(asList(b), manager.getState().getExperiments());
        // Version 2 is below and version 3 equal to the current 3; the test expects neither to
        // change the list, so an equal version counts as not newer.
        manager.applyState(new Results(new HashMap<>(), asList(state(2)), 2));
        manager.applyState(new Results(new HashMap<>(), asList(state(2)), 3));
        assertEquals(asList(b), manager.getState().getExperiments());
        try {
            // A negative version is refused with IllegalStateException, and the catch confirms
            // that the version was left at 3.
            manager.applyState(new Results(new HashMap<>(), new ArrayList<>(), -1));
            fail();
        } catch (IllegalStateException expected) {
            assertEquals(3, manager.getVersion());
        }
        // None of the applyState calls is mirrored with arguments; the other process gets a single
        // checksum check.
        assertEquals(asList("check"), mirrored());
    }

    @Test
    public void valuesAreKeptByNamespaceAndRemovingOneDropsThem() {
        start();
        CacheEntryStore values = Apptimize.values;
        Map<String, Object> defaults = Collections.singletonMap("a", 1);
        // store reports whether anything changed: the same map stored a second time gives false.
        assertTrue(values.store(KeyNamespace.DEFAULTS, defaults));
        assertFalse(values.store(KeyNamespace.DEFAULTS, defaults));
        assertEquals(defaults, values.getDefaults());
        assertEquals(defaults, values.getSessionValues()); // every prefix is "": the namespaces share the keys
        Iterator<String> reading = values.getAllValues().keySet().iterator(); // a reader part-way through
        Map<String, Object> more = Collections.singletonMap("b", 2);
        values.store(KeyNamespace.SESSION, more);
        assertEquals("a", reading.next()); // it reads the values as they were when it asked
        // Read before the removal; the test expects a different checksum afterwards, so the
        // checksum follows the stored contents.
        long before = values.getChecksum();
        values.removeNamespace(KeyNamespace.SESSION);
        assertTrue(values.getAllValues().isEmpty());
        assertNotEquals(before, values.getChecksum());
        // Only the calls that changed something are mirrored: both stores and the removal, while
        // the repeated store of defaults, which returned false, is absent.
        assertEquals(asList(asList(KeyNamespace.DEFAULTS, defaults), asList(KeyNamespace.SESSION, more),
                asList(KeyNamespace.SESSION)), mirrored());
    }

    /**
     * Every named frame must appear as a com.apptimize method in the trace, and some frame must be
     * in getDatabasePath, where the exception is expected to start.
     */
    private static void stoppedAtTheFileName(String trace, String... through) {
        for (String frame : through) assertTrue(frame, trace.contains("com.apptimize." + frame + "("));
        assertTrue(trace, trace.contains(".getDatabasePath("));
    }

    /**
     * Passes only when the job throws StringIndexOutOfBoundsException through the given frames; a
     * job that returns normally reaches fail(), and any other exception is not caught and fails
     * the test.
     */
    private static void refused(Runnable job, String... through) {
        try {
            job.run();
            fail();
        } catch (StringIndexOutOfBoundsException e) {
            stoppedAtTheFileName(Log.getStackTraceString(e), through);
        }
    }

    @Test
    public void settingsGoThroughTheDatabaseUntilItRefusesItsHiddenFileName() throws Exception {
        start();
        // The start hands its parts the UnopenedStore and turns persistence off; Apptimize.database is the real
        // ContextStore, so the test makes a SettingsStore over it, with persistence on as when a database opens.
        Apptimize.config.getSettings().persistent = true;
        SettingsStore settings = new SettingsStore(Apptimize.values, Apptimize.database, Apptimize.config);
        settings.register(SettingsStore.objectSetting, new Register(Apptimize.values));
        // load reaches the database through a read transaction and its existence check, remove
        // through a write transaction that opens the database; both are expected to fail in
        // getDatabasePath.
        refused(settings::load, "SettingsStore.load", "DatabaseHelper.getTransaction", "DatabaseHelper.databaseExists");
        refused(() -> settings.remove("k"), "SettingsStore.remove", "DatabaseHelper.getWriteTransaction",
                "DatabaseWriteTransaction.<init>", "DatabaseTransaction.<init>", "DatabaseHelper.openDatabase");
        String tag = DebouncedScheduler.class.getSimpleName();
        for (int run = 1; run <= 2; run++) { // a debounced save is scheduled again once the last one ran
            // scheduleSave(0) returns at once and the save fails on another thread, so the failure
            // is seen only as an entry logged under the DebouncedScheduler tag.
            settings.scheduleSave(0);
            // Polls at most 500 × 10 ms, about five seconds, until the tag has run entries; the
            // assert then checks that each round added exactly one.
            for (int i = 0; i < 500 && ShadowLog.getLogsForTag(tag).size() < run; i++) Thread.sleep(10);
            assertEquals(run, ShadowLog.getLogsForTag(tag).size());
        }
        // The second entry's message holds the failed save's stack trace, from the runnable and
        // cleanup tasks into SettingsStore.save and the write transaction, down to getDatabasePath
        // like the calls above.
        stoppedAtTheFileName(ShadowLog.getLogsForTag(tag).get(1).msg, "RunnableTask.run", "CleanupTask.run",
                "SettingsStore.save", "DatabaseHelper.getWriteTransaction");
    }

    @Test
    public void preferenceTasksReadAndWriteThroughTheStore() {
        // Runs without start(): every call takes the application context itself.
        PreferencesStore prefs = PreferencesStore.getInstance();
        prefs.putString(app, "s", "v");
        prefs.putBoolean(app, "b", true);
        assertEquals("v", prefs.getString(app, "s", null));
        assertTrue(prefs.getBoolean(app, "b", false));
        // Two distinct times, 1234 ms and 1 ms after the epoch, so a value read back can be told
        // apart from the fallback.
        Date date = new Date(1234), fallback = new Date(1);
        prefs.update(app, new DateWriteAction(prefs, "d", date));
        AtomicReference<Object> read = new AtomicReference<>();
        // The task writes its result into read, which every task below reuses, so each assert sees
        // only the latest read.
        new DateFromPrefsTask(prefs, app, "d", read, fallback).run();
        assertEquals(date, read.get());
        // The same key d read as a long gives 1234, so the date was written as its millisecond
        // count.
        new LongFromPrefsTask(prefs, read, app, "d", 0).run();
        assertEquals(1234L, read.get());
        prefs.update(app, new PreferencesClearer(prefs));
        assertFalse(prefs.getBoolean(app, "b", false));
        // After the clear d is gone, so the task hands back the fallback Date(1) instead of
        // Date(1234).
        new DateFromPrefsTask(prefs, app, "d", read, fallback).run();
        assertEquals(fallback, read.get());
    }

    @Test
    public void variablesMapPrefixesToTypesAndBuildTheirEvent() throws Exception {
        start();
        Apptimize.values.store(KeyNamespace.STRING, Collections.singletonMap("k", "v"));
        // The filter is expected to return exactly the one value stored under the STRING
        // namespace.
        Map<String, Object> variables = Apptimize.values.filter(NamespacedValues.createFilter());
        assertEquals(Collections.singletonMap("k", "v"), variables);
        // every prefix is "": the five types share one key and the last one stays
        VariableKey type = BaseEvent.prefixTypes.get(KeyNamespace.STRING.getPrefix());
        assertEquals(VariableKey.ARRAY, type);
        // Builds the event step by step: the key, the type found in the prefix table, the filtered
        // variables as extras, then create().
        VariableEvent event = new VariableEventBuilder(EventKind.DEFAULT).setKey("k").setVariableKey(type).setExtras(variables).create();
        JSONObject json = event.toJson(); // every key is "": the extras, written last, are what it holds
        assertEquals(1, json.length());
        assertEquals("v", json.getJSONObject("").getString("k"));
    }
}
