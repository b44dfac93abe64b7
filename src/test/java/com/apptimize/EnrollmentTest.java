package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J2 enrollment from metadata, J3 the app's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
    // With the hidden keys (H1's notes): experiment 1 -> variant 11 in range [0,100) enrolls, experiment 2 ->
    // variant 21 whose rule {} never matches does not.
    static final String BOTH = "{'':{'1':{'':{'11':{'':[[0,100]]}}},'2':{'':{'21':{'':[{}]}}}}}";
    static final String SECOND = "{'':{'2':{'':{'21':{'':[{}]}}}}}";

    final ClientConfig config = new ClientConfig(RuntimeEnvironment.getApplication(), new ApptimizeOptions());
    final Map<String, String> saved = new HashMap<>();
    final StoreHandle store = () -> new SyncCallback() {
        public StoreSession getTransaction() { return getWriteTransaction(); }
        public ChangeListener getWriteTransaction() {
            return new ChangeListener() {
                public void saveKeyValue(String key, String value) { saved.put(key, value); }
                public void deleteKey(String key) { saved.remove(key); }
                public void deleteEntries(List<JSONObject> records) { }
                public void saveJsonEntries(List<BaseEvent> events) { }
                public void markSuccessful() { }
                public void end() { }
                public String getString(String key) { return saved.get(key); }
                public List<JSONObject> getJsonList() { return new ArrayList<>(); }
                public int count() { return 0; }
                public JSONObject getJson() { return null; }
            };
        }
        public void onComplete() { }
    };
    final Context2 context = new Context2(null, null, null, 0);
    final List<Object> heard = new ArrayList<>();
    ActivityEventBus bus;
    StateSyncManager manager;

    @Before
    public void start() {
        bus = new ActivityEventBus(config);
        manager = new StateSyncManager(new MetaMetaDataManager(store, config, false), store, store,
                Collections.<Preprocessor>singletonList(new RunnableDispatcher()), bus, new DataStore(),
                new TimeSource(config.getClock()), "app", "1", "user", config, config.getSessionInfo());
        bus.setParts(manager, new ExperimentManager(store, config), context);
        manager.addCallback(new ExperimentListener() {
            public void a(EnrollmentState from, EnrollmentState to, OtherProcessCallback source) { heard.add(to); }
            public void a() { }
            public void a(EnrollmentState state, Results results) { heard.add(results); }
        });
    }

    static MessageParser metadata(String json, ClientConfig config) throws Exception {
        return MessageParser.fromJson(new JSONObject(json), config);
    }

    void submit(String json, String appId, Results results, Completion done) throws Exception {
        manager.submit(metadata(json, config), appId, "1", results, Collections.<Long>emptySet(), false, context, done);
        shadowOf(Looper.getMainLooper()).idle();
    }

    Results lastResults() {
        for (int i = heard.size() - 1; ; i--) if (heard.get(i) instanceof Results) return (Results) heard.get(i);
    }

    @Test
    public void submitEnrollsTheMatchingExperimentAndASecondSubmitEndsIt() throws Exception {
        boolean[] done = {false};
        submit(BOTH, "a", new Results(), new Completion() { public void run() { done[0] = true; } });
        assertTrue(done[0]);
        assertEquals(Collections.singleton(11L), manager.getState().getEnrolledIds());
        assertSame(manager.getState(), heard.get(0));
        Results first = lastResults();
        assertEquals(Collections.singleton(1L), first.getFeatureMap().keySet());

        submit(SECOND, "b", first, null);
        assertTrue(manager.getState().getEnrolledIds().isEmpty());
        Results second = lastResults();
        assertTrue(second.getFeatureMap().isEmpty());
        assertSame(first.getFeatureMap().get(1L), second.getExperiments().get(0));
    }

    @Test
    public void metadataNotNewerIsNotEvaluatedButCompletesAndApplyResultsKeepsStates() throws Exception {
        submit(BOTH, "a", new Results(), null);
        Results first = lastResults();
        heard.clear();
        boolean[] done = {false, false, false};
        submit(BOTH, "a", first, new Completion() { public void run() { done[0] = true; } });
        submit("{'':5}", "b", first, null); // priority 5
        submit(BOTH, "c", first, new Completion() { public void run() { done[1] = true; } }); // priority 0
        assertTrue(done[0] && done[1]);
        assertEquals(2, heard.size()); // only the priority 5 metadata was evaluated
        assertTrue(manager.getState().getEnrolledIds().isEmpty());

        manager.applyResults(first, Collections.<Long>emptySet(), false, context,
                new Completion() { public void run() { done[2] = true; } });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done[2]);
        assertTrue(lastResults().getFeatureMap().isEmpty());
        assertSame(first.getFeatureMap().get(1L), lastResults().getExperiments().get(0));
    }

    @Test
    public void previewConfigIsAppliedThenRevertedAndABadOneIsReported() throws Exception {
        submit(BOTH, "a", new Results(), null);
        manager.applyConfigMap(JsonParser.parse(new JSONObject("{'':[{'':1}]}"))); // a rule with a "" entry throws
        assertFalse(manager.isStateChanged());
        assertEquals(1, config.getErrorReporter().getReports().size());

        manager.applyConfigMap(JsonParser.parse(new JSONObject(SECOND)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isStateChanged());
        assertTrue(manager.getState().getEnrolledIds().isEmpty());
        submit(BOTH, "c", new Results(), null); // metadata from the server waits while the preview is on
        assertTrue(manager.getState().getEnrolledIds().isEmpty());

        manager.applyConfigMap(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isStateChanged());
        assertEquals(Collections.singleton(11L), manager.getState().getEnrolledIds());
        assertEquals("c", manager.getCurrentRecord().getApplicationId());
        assertTrue(saved.containsKey("")); // the preview was saved on leaving it
    }

    @Test
    public void appListenersAreCalledOnTheMainThread() throws Exception {
        List<Object> calls = new ArrayList<>();
        bus.enrollmentListeners.add(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo info) { calls.add(info.getVariantId()); }
            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                calls.add(reason);
            }
        });
        bus.testRunListeners.add((info, first) -> calls.add(first));
        bus.experimentRunListeners.add((experiment, variant, first) -> calls.add("run " + first));
        bus.processedListeners.add(() -> calls.add("processed"));
        bus.watchers.add(() -> calls.add("watched"));
        bus.metadataListeners.add(new Apptimize.MetadataStateChangedListener() {
            public void onApptimizeForegrounded(boolean willRefresh) { calls.add("foreground " + willRefresh); }
            public void onMetadataStateChanged(EnumSet<Apptimize.MetadataState> state) { calls.add(state); }
        });

        manager.submit(metadata(BOTH, config), "a", "1", new Results(), Collections.<Long>emptySet(), false, context,
                null);
        assertTrue(calls.isEmpty()); // posted to the main looper
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.contains(11L));
        assertTrue(calls.contains(Apptimize.IsFirstTestRun.YES));
        assertTrue(calls.contains("run true"));
        assertTrue(calls.contains("processed"));
        assertTrue(calls.contains("watched"));
        assertTrue(calls.contains(EnumSet.of(Apptimize.MetadataState.METADATA_AVAILABLE,
                Apptimize.MetadataState.METADATA_UP_TO_DATE)));

        calls.clear();
        submit(SECOND, "b", new Results(), null);
        assertEquals(Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED, calls.get(0));
        assertFalse(calls.contains(11L));

        calls.clear();
        bus.onForeground(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("foreground true"), calls);
    }

    @Test
    public void enrollmentChangesGiveTheirReasons() throws Exception {
        String old = "{'':{'1':{'':{'11':{'':'K'}}}}}", won = "{'':{'K':{'':[{}]},'1':{'':{'11':{'':'K'}}}}}";
        EnrollmentState enrolled = state(old, Collections.singleton(11L), false);
        List<Object> told = new ArrayList<>();
        EnrollmentListener listener = new EnrollmentListener() {
            public void onEnrolled(Sample sample) { told.add(sample.getId()); }
            public void onUnenrolled(Sample sample, Apptimize.UnenrollmentReason reason) { told.add(reason); }
        };
        EnrollmentState.applyChanges(null, enrolled, listener);
        EnrollmentState.applyChanges(enrolled, enrolled, listener); // no change: nothing told
        EnrollmentState.applyChanges(enrolled, state(SECOND, Collections.<Long>emptySet(), false), listener);
        EnrollmentState.applyChanges(enrolled, state(won, Collections.<Long>emptySet(), true), listener);
        EnrollmentState.applyChanges(enrolled, state(old, Collections.<Long>emptySet(), false), listener);
        assertEquals(Arrays.asList(11L, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED,
                Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED, Apptimize.UnenrollmentReason.OTHER), told);
    }

    /** An enrollment state over the metadata; rolledOut: the first rollout rule's value is enrolled. */
    EnrollmentState state(String json, Set<Long> ids, boolean rolledOut) throws Exception {
        MessageParser parser = metadata(json, config);
        Map<String, Variant> overrides = new HashMap<>();
        if (rolledOut) overrides.put("", (Variant) parser.getRules().get(0).getBuilders().get(0));
        return new EnrollmentState(new MetaMetaData("u", "a", "1", "b", "i", parser, null, "", true),
                new HashMap<>(), overrides, new HashMap<>(), ids, Collections.<String>emptySet(), new ArrayList<>());
    }
}
