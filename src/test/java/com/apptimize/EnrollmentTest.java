/*
 * Drives enrollment end to end through the singletons that Apptimize.setup creates. Metadata goes
 * into stateSync.submit, and the main looper is then idled so the work posted there runs. Each
 * test then checks stateSync's state, what the registered ExperimentListener captured, the
 * completion counter, and the listeners held on the bus. @Before runs setup again for every test
 * and registers a listener that keeps only the newest state and Results, so told, toldWithResults
 * and results always hold the latest notification. Callbacks and completions arrive only after an
 * idle, so every submit must be followed by one.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Enrollment from metadata and the app's callbacks: through the parts the start made. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
    // With the hidden keys (notes/H1.md): experiment 1 -> variant 11 in range [0,100) enrolls, experiment 2 ->
    // variant 21 whose rule {} never matches does not.
    static final String BOTH = "{'':{'1':{'':{'11':{'':[[0,100]]}}},'2':{'':{'21':{'':[{}]}}}}}";
    /**
     * Holds only experiment 2, so submitting it after BOTH drops experiment 1 and leaves nothing
     * enrolled.
     */
    static final String SECOND = "{'':{'2':{'':{'21':{'':[{}]}}}}}";

    /**
     * told is the target state of the last onStateChanged call, and toldWithResults is the state
     * passed with the last onNewResults. The tests compare both by identity with stateSync's
     * current state.
     */
    EnrollmentState told, toldWithResults;
    Results results;
    /**
     * Counts runs of done, so a test can prove that a submit reached its completion even when
     * evaluation was skipped.
     */
    int completed;
    final Completion done = new Completion() { public void run() { completed++; } };

    /**
     * Default options carry no server URL, which is why the foreground callback later reports
     * willRefresh as false.
     */
    static void start() {
        Apptimize.setup(RuntimeEnvironment.getApplication(), new ApptimizeOptions());
    }

    /** Metadata in, as the download hands it on, with the start's experiment state and context. */
    static void submit(String json, String appId, Completion done) throws Exception {
        // Evaluates against whatever state Apptimize.experiments holds now, which the bus updates
        // after each change, with an empty id set and the version "1".
        Apptimize.stateSync.submit(MetadataTree.fromJson(new JSONObject(json), Apptimize.config), appId, "1",
                Apptimize.experiments.getState(), Collections.<Long>emptySet(), false, Apptimize.context, done);
        // Runs everything posted to the main looper, so by the time submit returns, the listeners
        // and the completion have already been called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void listen() {
        start();
        // Registered after setup, so it only sees changes caused by the tests' own submits.
        Apptimize.stateSync.addCallback(new ExperimentListener() {
            public void onStateChanged(EnrollmentState from, EnrollmentState to, ChangeSource source) { told = to; }
            public void onReset() { }
            public void onNewResults(EnrollmentState state, Results r) { toldWithResults = state; results = r; }
        });
    }

    @Test
    public void submitEnrollsTheMatchingExperimentAndASecondSubmitEndsIt() throws Exception {
        // BOTH enrolls variant 11 of experiment 1, so the feature map of the Results is keyed by
        // experiment id 1.
        submit(BOTH, "a", done);
        assertEquals(1, completed);
        assertEquals(Collections.singleton(11L), Apptimize.stateSync.getState().getEnrolledIds());
        assertSame(Apptimize.stateSync.getState(), told);
        assertSame(told, toldWithResults);
        assertEquals(Collections.singleton(1L), results.getFeatureMap().keySet());
        assertEquals(Collections.singleton(1L), Apptimize.experiments.getState().getFeatureMap().keySet()); // by the bus

        // A null completion is accepted, so completed stays at 1.
        submit(SECOND, "b", null);
        assertTrue(Apptimize.stateSync.getState().getEnrolledIds().isEmpty());
        // Experiment 1 is no longer in the metadata, so no feature remains.
        assertTrue(results.getFeatureMap().isEmpty());
        assertEquals(1, results.getExperiments().size()); // experiment 1's state is kept aside
    }

    @Test
    public void metadataNotNewerIsNotEvaluatedButCompletesAndApplyResultsKeepsStates() throws Exception {
        submit(BOTH, "a", null);
        Results first = results;
        submit("{'':5}", "b", null); // priority 5: evaluated, nothing enrolled
        Results fifth = results;
        submit(BOTH, "c", done); // another app id reaches the update task, which skips priority 0 but completes
        assertEquals(1, completed);
        // The same Results object as after the priority-5 submit shows that no onNewResults
        // followed the skipped metadata.
        assertSame(fifth, results);
        assertTrue(Apptimize.stateSync.getState().getEnrolledIds().isEmpty());

        // Applies the first Results again without any evaluation. The completion still runs, and a
        // new Results object is sent. Its feature map is empty under the current priority-5
        // metadata, yet it carries experiment 1's state from first.
        Apptimize.stateSync.applyResults(first, Collections.<Long>emptySet(), false, Apptimize.context, done);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, completed);
        assertNotSame(fifth, results);
        assertTrue(results.getFeatureMap().isEmpty());
        assertSame(first.getFeatureMap().get(1L), results.getExperiments().get(0));
    }

    @Test
    public void previewConfigIsAppliedThenRevertedAndABadOneIsReported() throws Exception {
        StateSyncManager sync = Apptimize.stateSync;
        submit(BOTH, "a", null);
        int reports = Apptimize.config.getErrorReporter().getReports().size();
        sync.applyConfigMap(JsonParser.parse(new JSONObject("{'':[{'':1}]}"))); // a rule with a "" entry throws
        // A preview that fails leaves the state unchanged and adds exactly one error report.
        assertFalse(sync.isStateChanged());
        assertEquals(reports + 1, Apptimize.config.getErrorReporter().getReports().size());

        // SECOND applied as a preview unenrolls experiment 1 and marks the state as changed.
        sync.applyConfigMap(JsonParser.parse(new JSONObject(SECOND)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sync.isStateChanged());
        assertTrue(sync.getState().getEnrolledIds().isEmpty());
        submit(BOTH, "c", done); // metadata from the server waits while the preview is on
        assertEquals(1, completed);
        assertTrue(sync.getState().getEnrolledIds().isEmpty());

        // Reverted as another process asks it: the bridge repeats applyConfigMap(null), the method it looked up.
        Apptimize.connections.getStore(Analytics.nameOf(sync)).replay("", new Object[]{null});
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sync.isStateChanged());
        // After the revert, the metadata held back during the preview, record "c", becomes
        // current, and variant 11 enrolls again.
        assertEquals(Collections.singleton(11L), sync.getState().getEnrolledIds());
        assertEquals("c", sync.getCurrentRecord().getApplicationId());
    }

    @Test
    public void appListenersAreCalledOnTheMainThread() throws Exception {
        // Collects in order what every listener list on the bus is called with: variant ids,
        // reasons, IsFirstTestRun values, strings and EnumSets.
        List<Object> calls = new ArrayList<>();
        ActivityEventBus bus = Apptimize.bus;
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

        // Called directly without an idle, so the test can show that no listener runs
        // synchronously.
        Apptimize.stateSync.submit(MetadataTree.fromJson(new JSONObject(BOTH), Apptimize.config), "a", "1",
                Apptimize.experiments.getState(), Collections.<Long>emptySet(), false, Apptimize.context, null);
        assertTrue(calls.isEmpty()); // posted to the main looper
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.containsAll(Arrays.asList(11L, Apptimize.IsFirstTestRun.YES, "run true", "processed",
                "watched", EnumSet.of(Apptimize.MetadataState.METADATA_AVAILABLE)))); // held, not downloaded

        calls.clear(); // variant 11 stays but now has a rule that keeps it out; then experiment 1 goes
        submit("{'':{'1':{'':{'11':{'':[[0,100],{}]}}}}}", "b", null);
        submit(BOTH, "c", null);
        submit(SECOND, "d", null);
        // A rollout rule K now gives the value of the experiment whose key is K: its winner was selected.
        String won = "{'':{'K':{'':[{}]},'1':{'':{'11':{'':'K'}}}}}";
        // The bus is handed two built states: the one before is enrolled in 11, and the one after
        // has the rollout override and nothing enrolled. That pair is reported as a winner being
        // selected.
        bus.onStateChanged(state("{'':{'1':{'':{'11':{'':'K'}}}}}", false), state(won, true), ChangeSource.REMOTE);
        shadowOf(Looper.getMainLooper()).idle();
        // Trace: the rule added at the first submit unenrolls 11 with OTHER, BOTH enrolls 11
        // again, SECOND stops it, and the direct call selects the winner. filter drops the other
        // listeners' entries.
        assertEquals(Arrays.asList(Apptimize.UnenrollmentReason.OTHER, 11L, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED,
                Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED), filter(calls));

        calls.clear(); // the app comes to the foreground: the start's lifecycle callbacks reach the bus
        // Building and setting up an activity runs the lifecycle callbacks that setup registered,
        // and these reach the metadata listener.
        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("foreground false"), calls); // no server URL: no refresh
    }

    @Test
    public void aVariantSwitchIsToldAsVariantChangedAndAStoppedExperimentAsStopped() throws Exception {
        List<Object> calls = new ArrayList<>();
        Apptimize.bus.enrollmentListeners.add(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo info) { calls.add(info.getVariantId()); }
            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                calls.add(info.getVariantId());
                calls.add(reason);
            }
        });
        submit("{'':{'1':{'':{'11':{'':[[0,100]]},'12':{'':[{}]}}}}}", "a", null); // experiment 1 gives variant 11
        submit("{'':{'1':{'':{'11':{'':[[0,100]]},'12':{'':[{}]}}}}}", "a2", null); // it stays: nothing is told
        submit("{'':{'1':{'':{'11':{'':[{}]},'12':{'':[[0,100]]}}}}}", "b", null); // and now 12
        submit(SECOND, "c", null);
        // Variant 11 enrolls. When 12 takes over, 11 is told as unenrolled with VARIANT_CHANGED
        // before 12 enrolls. SECOND then ends 12 with EXPERIMENT_STOPPED.
        assertEquals(Arrays.asList(11L, 11L, Apptimize.UnenrollmentReason.VARIANT_CHANGED, 12L,
                12L, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED), calls);
    }

    @Test
    public void listenersRegisteredThroughTheFacadeAreCalledOnTheMainThread() throws Exception {
        Set<Object> calls = new HashSet<>(); // each listener's name, or null if it is called off the main thread
        Thread main = Thread.currentThread(); // Robolectric's main thread
        Apptimize.addOnTestRunListener((info, first) -> calls.add(Thread.currentThread() == main ? "run" : null));
        Apptimize.addOnExperimentRunListener((e, v, first) -> calls.add(Thread.currentThread() == main ? "exp" : null));
        Apptimize.addOnExperimentsProcessedListener(() -> calls.add(Thread.currentThread() == main ? "done" : null));
        Apptimize.addMetadataStateChangedListener(new Apptimize.MetadataStateChangedListener() {
            public void onApptimizeForegrounded(boolean willRefresh) { }
            public void onMetadataStateChanged(EnumSet<Apptimize.MetadataState> state) {
                calls.add(Thread.currentThread() == main ? "state" : null);
            }
        });
        Apptimize.addOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo info) { calls.add(Thread.currentThread() == main ? "in" : null); }
            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) { }
        });
        submit(BOTH, "a", null);
        // Set equality proves that each listener ran, and ran on the main thread, because a call
        // from any other thread would add null.
        assertEquals(new HashSet<>(Arrays.asList("run", "exp", "done", "state", "in")), calls);
    }

    /**
     * Keeps only variant ids (Long) and unenrollment reasons. It drops the IsFirstTestRun values,
     * strings and EnumSets that the other listeners add.
     */
    static List<Object> filter(List<Object> calls) {
        List<Object> kept = new ArrayList<>();
        for (Object call : calls) if (call instanceof Long || call instanceof Apptimize.UnenrollmentReason) kept.add(call);
        return kept;
    }

    /** A state over the metadata: enrolled in 11, or with the first rollout rule's value as its override. */
    static EnrollmentState state(String json, boolean rolledOut) throws Exception {
        MetadataTree parser = MetadataTree.fromJson(new JSONObject(json), Apptimize.config);
        Map<String, Variant> overrides = new HashMap<>();
        // The rolled-out override is the first payload's first named value, stored under the key
        // "".
        if (rolledOut) overrides.put("", (Variant) parser.getPayloads().get(0).getNamedValues().get(0));
        // Between the two states, only the parsed metadata, the override and the enrolled set
        // differ: a rolled-out state is enrolled in nothing, any other in 11.
        return new EnrollmentState(new MetaMetaData("u", "a", "1", "b", "i", parser, null, "", true), new HashMap<>(),
                overrides, new HashMap<>(), rolledOut ? Collections.<Long>emptySet() : Collections.singleton(11L),
                Collections.<String>emptySet(), new ArrayList<>());
    }
}
