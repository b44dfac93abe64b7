/*
 * Tests the dashboard socket channel, the metadata download with its enrollment, state notices and
 * reset, the start-up reading of cached files, the diagnostic log, and cohort fetching, all
 * against local ChannelServer and MetadataServer instances started on free ports. Downloads run on
 * SyncManager.taskQueue and post their results to the main looper, which Robolectric holds until
 * idled. Tests therefore either poll with await, which idles the looper on each pass, or call
 * drain to flush the queue and then the looper. Each test calls setup itself, with options
 * pointing the channel or server URL at its own server.
 */
package com.apptimize;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.util.Log;

import com.apptimize.stubs.ChannelServer;
import com.apptimize.stubs.MetadataServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The dashboard channel, the metadata download and cache, and cohorts, from the start against the stubs/ stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A condition for await; if it throws, the exception fails the test.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 20 ms for up to ten seconds and fails with an assertion once the deadline
     * passes. Idling the main looper on each pass lets results posted there take effect between
     * checks.
     */
    static void await(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Lets the downloads queued so far end, and what they posted to the main thread run. */
    static void drain() throws Exception {
        // Waiting on an empty task's future blocks until the queue reaches it; only after that is
        // the looper idled, so what those downloads posted runs too.
        SyncManager.taskQueue.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ChannelConnection startChannel(ChannelServer server, ApptimizeOptions options) throws Exception {
        // The URL uses the port the server actually bound, since it was started with 0.
        Apptimize.setup(app, options.setChannelUrl("tcp://127.0.0.1:" + server.port()));
        // Both ends are awaited so that later sends and drops act on an established session.
        await(Apptimize.channel::isConnected);
        assertTrue(server.awaitConnections(1, 8000)); // the stand-in has accepted it too
        return Apptimize.channel;
    }

    @Test
    public void channelReportsTheScreenAndHandsWhatItReceivesToTheTreeAndTheImages() throws Exception {
        ChannelServer server = ChannelServer.start(0);
        ChannelConnection channel = startChannel(server, new ApptimizeOptions());
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> !server.received().isEmpty()); // the tree describes the screen to the dashboard
        // The first message's array has one entry, for the single activity on screen.
        assertEquals(1, new JSONObject(server.received().get(0)).getJSONArray("").length());
        server.send(new JSONObject().put("", "AAAA").toString()); // an image's data -> the images
        await(() -> Apptimize.images.memCache.get(new URI("AAAA")) != null);
        // Kept so that the await below can tell, by identity, when handling the binary message has
        // replaced sessionState.
        SessionState before = Apptimize.tree.sessionState;
        server.sendBinary("{\"\":[]}".getBytes(UTF_8)); // a change set -> the tree's delegate
        await(() -> Apptimize.tree.sessionState != before);
        channel.disconnect();
        await(() -> channel.state == ChannelState.IDLE);
        // After disconnect, send does not reach the server; the 200 ms pause gives a stray message
        // time to arrive before the check.
        channel.send(new JSONObject().put("", 4));
        Thread.sleep(200);
        assertFalse(server.received().contains("{\"\":4}"));
        server.stop();
    }

    @Test
    public void channelReconnectsAfterItsDelayWhenThePeerDrops() throws Exception {
        ChannelServer server = ChannelServer.start(0);
        ChannelConnection channel = startChannel(server, new ApptimizeOptions());
        // Taken before the drop, so the measured gap includes the time to notice it; the second
        // connection must come at least 2900 ms later.
        long dropped = System.currentTimeMillis();
        server.dropClients();
        // A dropped peer leaves the channel in RECONNECT_PENDING, not IDLE; only disconnect ends
        // it.
        await(() -> channel.state == ChannelState.RECONNECT_PENDING);
        assertTrue(server.awaitConnections(2, 8000));
        assertTrue(System.currentTimeMillis() - dropped >= 2900);
        await(channel::isConnected);
        channel.disconnect();
        await(() -> channel.state == ChannelState.IDLE);
        server.stop();
    }

    @Test
    public void disconnectWhileTheSocketIsStillConnectingEndsTheChannel() throws Exception {
        Apptimize.setup(app, new ApptimizeOptions());
        List<String> heard = new CopyOnWriteArrayList<>();
        // Built directly rather than through setup, with a factory override and a listener that
        // records start and stop, so nothing else drives this socket.
        ChannelConnection channel = new ChannelConnection("tcp://localhost:0", new SocketConnectionFactory() {
            @Override
            SocketConnection createConnection(URI uri, SocketEventHandler handler, List<String> headers) {
                return new SocketConnection(uri, handler) {
                    @Override
                    void connect() { } // a connect still under way: it neither opens nor fails
                };
            }
        }, new EventListener() {
            public void onStart() { heard.add("start"); }
            public void onStop() { heard.add("stop"); }
            public void onEvent(JSONObject event) { }
        }, Apptimize.config);
        channel.connect();
        await(() -> channel.state == ChannelState.CONNECTING);
        channel.disconnect();
        // disconnect takes effect at once here: the state is IDLE right after the call, with no
        // polling.
        assertEquals(ChannelState.IDLE, channel.state);
        assertNull(channel.timer); // no reconnect is scheduled
        // onStart was never heard because the socket never opened, yet onStop still comes on
        // disconnect.
        assertEquals(Collections.singletonList("stop"), heard);
    }

    @Test
    public void aConfigFromTheDashboardEnrollsInPlaceOfTheDownloadedOneUntilTheChannelsSessionEndsTwice()
            throws Exception {
        MetadataServer metadata = MetadataServer.start(0);
        // org.json accepts the single quotes, so the metadata needs no escaping.
        metadata.put("/m", "{'':{'1':{'':{'11':{'':[[0,100]]}}}}}"); // downloaded: variant 11 takes every user
        ChannelServer server = ChannelServer.start(0);
        ChannelConnection channel = startChannel(server, new ApptimizeOptions().setServerUrl(metadata.url("/m")));
        // Waits for the downloaded variant before listening, so the later enrollment notices come
        // only from the channel's config.
        await(() -> Collections.singleton(11L).equals(Apptimize.stateSync.getLoadedIds()));
        List<Long> heard = new CopyOnWriteArrayList<>();
        Apptimize.bus.enrollmentListeners.add(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo testInfo) {
                heard.add(testInfo.getVariantId());
            }

            public void onUnenrolledInTest(ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
            }
        });
        // a config: an object under the message's (hidden) key, where an image has a string and a change set an array
        server.send(new JSONObject().put("", new JSONObject("{'':{'2':{'':{'22':{'':[[0,100]]}}}}}")).toString());
        // The dashboard's config replaces the loaded set outright: 22 is loaded and 11 is no
        // longer.
        await(() -> heard.contains(22L));
        assertEquals(Collections.singleton(22L), Apptimize.stateSync.getLoadedIds());
        server.dropClients(); // the session ends once: the config stays
        // awaitConnections blocks up to 8 s inside each poll; the loop also waits until the client
        // is connected again.
        await(() -> server.awaitConnections(2, 8000) && channel.isConnected());
        assertEquals(Collections.singleton(22L), Apptimize.stateSync.getLoadedIds());
        channel.disconnect(); // and twice: the downloaded enrollment is back
        await(() -> heard.contains(11L));
        assertEquals(Collections.singleton(11L), Apptimize.stateSync.getLoadedIds());
        server.stop();
        metadata.stop();
    }

    @Test
    public void metadataIsDownloadedEnrolledGatedRefreshedOnSessionOpenAndReset() throws Exception {
        MetadataServer server = MetadataServer.start(0);
        server.put("/m", "{'':{'1':{'':{'11':{'':[[0,100]]}}}}}"); // variant 11 takes every user
        Apptimize.setup(app, new ApptimizeOptions().setServerUrl(server.url("/m")));
        // getState stays null until the first download has been applied.
        await(() -> Apptimize.stateSync.getState() != null);
        assertEquals(Collections.singleton(11L), Apptimize.stateSync.getState().getEnrolledIds());
        // Records are compared by identity to tell whether a download was applied.
        Object first = Apptimize.stateSync.getCurrentRecord();
        NetworkMonitor network = Apptimize.network;
        // With downloads held the monitor reports offline, so the reset below sends no request and
        // the server still counts one GET.
        Apptimize.holdDownloads(true); // the override holds downloads
        assertTrue(network.isOffline());
        Apptimize.resetMetadata();
        drain();
        assertEquals(1, server.gets().size());
        Apptimize.holdDownloads(false);
        assertFalse(network.isOffline());
        Robolectric.buildActivity(Activity.class).setup(); // a session opens: the whole download the reset asked for
        await(() -> Apptimize.stateSync.getCurrentRecord() != first);
        assertEquals(2, server.gets().size());
        Object second = Apptimize.stateSync.getCurrentRecord();
        // Calling the session hook directly, with a null activity, triggers another download; a
        // third GET is made, but the record object is the same one.
        Apptimize.sessions.onForeground(null); // not modified since: nothing new is applied
        drain();
        assertEquals(3, server.gets().size());
        assertSame(second, Apptimize.stateSync.getCurrentRecord());
        assertTrue(Apptimize.sync.checkSession());
        // "x" is not valid metadata, so the download after the reset fails.
        server.put("/m", "x");
        Apptimize.sync.reset();
        drain();
        assertFalse(Apptimize.sync.checkSession()); // the error is kept: the next session starts over
        server.stop();
    }

    @Test
    public void metadataStateFollowsTheDownloadsAndTheForegroundNoticeSaysOneWillRun() throws Exception {
        MetadataServer server = MetadataServer.start(0);
        server.put("/m", "{'':{'1':{'':{'11':{'':[[0,100]]}}}}}");
        Apptimize.setup(app, new ApptimizeOptions().setServerUrl(server.url("/m")));
        List<Object> told = new CopyOnWriteArrayList<>();
        Apptimize.bus.metadataListeners.add(new Apptimize.MetadataStateChangedListener() {
            public void onApptimizeForegrounded(boolean willRefresh) { told.add(willRefresh); }
            public void onMetadataStateChanged(EnumSet<Apptimize.MetadataState> state) { told.add(state); }
        });
        // Held means available but neither refreshing nor up to date.
        EnumSet<Apptimize.MetadataState> held = EnumSet.of(Apptimize.MetadataState.METADATA_AVAILABLE);
        EnumSet<Apptimize.MetadataState> upToDate = EnumSet.of(Apptimize.MetadataState.METADATA_AVAILABLE,
                Apptimize.MetadataState.METADATA_UP_TO_DATE);
        EnumSet<Apptimize.MetadataState> refreshing = EnumSet.of(Apptimize.MetadataState.METADATA_AVAILABLE,
                Apptimize.MetadataState.REFRESHING_METADATA);
        // Waits until the last notice says up to date; the first notice was a refresh with nothing
        // yet available.
        await(() -> !told.isEmpty() && upToDate.equals(told.get(told.size() - 1)));
        assertEquals(EnumSet.of(Apptimize.MetadataState.REFRESHING_METADATA), told.get(0));

        told.clear(); // a session opens: a refresh is announced, and the server answers not modified
        Robolectric.buildActivity(Activity.class).setup();
        // Three notices: the foreground notice that a refresh will run, then refreshing, then up
        // to date again.
        await(() -> told.size() == 3);
        assertEquals(Arrays.asList(true, refreshing, upToDate), told);

        told.clear();
        server.put("/m", "x");
        Apptimize.sync.reset();
        drain();
        assertEquals(Arrays.asList(refreshing, held), told); // a failure leaves the metadata held, not up to date
        server.stop();
    }

    /**
     * Start-up picks the newest file by modification time, so each file's time is set explicitly;
     * setLastModified returns false when it fails, hence the assertion.
     */
    private static void write(File file, String text, long modified) throws Exception {
        Files.write(file.toPath(), text.getBytes(UTF_8));
        assertTrue(file.setLastModified(modified));
    }

    @Test
    public void startReadsTheLatestResponseRemovesStaleFilesAndRunsThePendingWork() throws Exception {
        // Both files are written before setup so that start-up finds them.
        File dir = PersistenceStore.getDirectory(app);
        write(new File(dir, "a"), "older", 1000000L);
        write(new File(dir, "b"), "newer", 2000000L);
        Apptimize.setup(app, new ApptimizeOptions());
        ExperimentCache cache = Apptimize.diagnostics;
        assertNull(cache.storedResponse);
        // File b has the later modification time, so it becomes the latest response, and that time
        // carries over as its timestamp.
        assertEquals("newer", cache.latestResponse.getDescription());
        assertEquals(2000000L, cache.latestResponse.getTimestamp().getTime());
        assertEquals(0, dir.listFiles().length); // every name starts with the empty prefixes: all are stale
        // Nothing is pending: the stored response's file and the cache file are folders, and the device is not
        // listed, so the reports are the database's error and the system's facts.
        assertEquals(2, Apptimize.config.getErrorReporter().getReports().size());
        assertTrue(cache.isAllowed());
        // the cache file's name and charset are hidden: the file is the cache folder, neither written nor read
        assertFalse(cache.writeCache("x"));
        assertNull(cache.readCache());
    }

    @Test
    public void optionsLogLevelDecidesHowTheDiagnosticLogWrites() throws Exception {
        MetadataServer server = MetadataServer.start(0);
        server.put("/m", "{'':{}}");
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the task queue until the diagnostic log is switched on, so the download that
        // setup queues surely runs after setActive(true).
        SyncManager.taskQueue.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        // With DEBUG as the options' level, the download's log line comes out at Log.DEBUG.
        Apptimize.setup(app, new ApptimizeOptions().setServerUrl(server.url("/m")).setLogLevel(ApptimizeOptions.LogLevel.DEBUG));
        ExperimentCache cache = Apptimize.diagnostics;
        cache.setActive(true); // the server turned the diagnostic log on for this device, before this download
        hold.countDown();
        await(() -> !ShadowLog.getLogsForTag(SyncManager.TAG).isEmpty());
        ShadowLog.LogItem item = ShadowLog.getLogsForTag(SyncManager.TAG).get(0);
        assertEquals(Log.DEBUG, item.type);
        // The logged message ends with the cache's config path.
        assertTrue(item.msg.endsWith(cache.getConfigPath(app)));
        server.stop();

        // While active, both calls return true, but only the ERROR call reaches Logcat: the tag
        // ends with a single ERROR entry.
        assertTrue(cache.log(ApptimizeOptions.LogLevel.NONE, "T", "n"));
        assertTrue(cache.log(ApptimizeOptions.LogLevel.ERROR, "T", "e"));
        cache.setActive(false);
        assertFalse(cache.log(ApptimizeOptions.LogLevel.ERROR, "T", "m")); // not active: nothing logged
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
    }

    @Test
    public void cohortsAreFetchedKeptAndTheBatchCompletesAsItsFailurePolicySays() throws Exception {
        MetadataServer server = MetadataServer.start(0);
        // A cohort is a JSON array of user ids.
        server.put("/c", "[\"u1\",\"u2\"]");
        Apptimize.setup(app, new ApptimizeOptions());
        CohortSync cohorts = Apptimize.sync.cohorts;
        AtomicInteger done = new AtomicInteger();
        Completion count = new Completion() {
            public void run() { done.incrementAndGet(); }
        };
        List<String> urls = Arrays.asList(server.url("/c"), server.url("/missing"));
        // With CONTINUE, the missing URL's failure does not stop the batch: completion runs once
        // and the good cohort is kept.
        cohorts.fetcher.fetchAll(urls, count, FailurePolicy.CONTINUE);
        await(() -> done.get() == 1);
        // Keyed by cohort URL, each value being that cohort's set of ids.
        Map<String, Set<String>> fetched = cohorts.cohorts;
        assertEquals(Collections.singletonMap(urls.get(0), new HashSet<>(Arrays.asList("u1", "u2"))), fetched);
        // what the SettingsStore saves of the cohorts, and hands back on load (the start's store can't be opened)
        JSONObject saved = new CohortSyncTask(cohorts).getPayload();
        // Emptied so that the restore below is what fills it again.
        cohorts.cohorts = Collections.emptyMap();
        new CohortSyncTask(cohorts).handleResponse(saved);
        assertEquals(fetched, cohorts.cohorts);
        // With ABORT the failing URL ends the batch without completion, so done stays at 1 once
        // both URLs have been fetched again, four GETs in all; the sleep and idle give a late
        // completion time to show.
        cohorts.fetcher.fetchAll(urls, count, FailurePolicy.ABORT);
        await(() -> server.gets().size() == 4);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, done.get());
        server.stop();
    }
}
