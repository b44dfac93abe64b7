package com.apptimize;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.apptimize.stubs.ChannelServer;
import com.apptimize.stubs.MetadataServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** J14 (dashboard channel), J15 (metadata download and cache), J17 (cohorts), against the stubs/ stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Context app = RuntimeEnvironment.getApplication();

    interface Check {
        boolean ok() throws Exception;
    }

    static void await(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static class Events implements EventListener {
        final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
        final AtomicInteger starts = new AtomicInteger(), stops = new AtomicInteger();
        public void onStart() { starts.incrementAndGet(); }
        public void onStop() { stops.incrementAndGet(); }
        public void onEvent(JSONObject event) { events.add(event); }
    }

    private ClientConfig config(String serverUrl, String channelUrl) {
        return new ClientConfig(app, new ApptimizeOptions().setServerUrl(serverUrl).setChannelUrl(channelUrl));
    }

    private ChannelConnection connected(ChannelServer server, Events events) throws Exception {
        ClientConfig config = config(null, server.url());
        ChannelConnection channel = new ChannelConnection(config.getSettings().getChannelUrl(), new ConnectionParams(), events, config);
        channel.connect();
        await(channel::isConnected);
        assertEquals(1, events.starts.get());
        return channel;
    }

    @Test
    public void channelSendsAndReceivesJsonAndDisconnectEndsIt() throws Exception {
        ChannelServer server = ChannelServer.start(0);
        Events events = new Events();
        ChannelConnection channel = connected(server, events);
        channel.send(new JSONObject().put("", 1));
        assertTrue(server.awaitReceived(1, 5000));
        assertEquals("{\"\":1}", server.received().get(0));
        server.send("{\"\":2}");
        assertEquals(2, events.events.poll(5, TimeUnit.SECONDS).getInt(""));
        server.sendBinary("{\"\":3}".getBytes(UTF_8));
        assertEquals(3, events.events.poll(5, TimeUnit.SECONDS).getInt(""));
        channel.disconnect();
        await(() -> channel.state == ChannelState.IDLE && events.stops.get() == 1);
        channel.send(new JSONObject().put("", 4));
        Thread.sleep(200);
        assertEquals(1, server.received().size());
        server.stop();
    }

    @Test
    public void channelReconnectsAfterItsDelayWhenThePeerDrops() throws Exception {
        ChannelServer server = ChannelServer.start(0);
        Events events = new Events();
        ChannelConnection channel = connected(server, events);
        long dropped = System.currentTimeMillis();
        server.dropClients();
        await(() -> events.stops.get() == 1);
        assertEquals(ChannelState.RECONNECT_PENDING, channel.state);
        assertTrue(server.awaitConnections(2, 8000));
        assertTrue(System.currentTimeMillis() - dropped >= 2900);
        await(() -> channel.isConnected() && events.starts.get() == 2);
        channel.disconnect();
        await(() -> channel.state == ChannelState.IDLE);
        server.stop();
    }

    private CohortSync cohorts(ClientConfig config) {
        return new CohortSync(new SettingsStore(new NetworkMonitor(app, null, config),
                DatabaseHelper.getInstance(app, StorageMode.PRIMARY, null), config));
    }

    @Test
    public void syncManagerHandsTheMetadataToEnrollmentAndRefreshesItOnSessionOpen() throws Exception {
        MetadataServer server = MetadataServer.start(0);
        server.put("", "{\"\": {\"1\": {\"\": {\"11\": {\"\": [[0, 100]]}}}}}");
        ClientConfig config = config(server.url(""), null);
        List<MessageParser> applied = new CopyOnWriteArrayList<>();
        ActivityEventBus bus = new ActivityEventBus(config) {
            @Override
            void applyMetadata(ExperimentVariant metaData, String urlHash, String etag, boolean force) {
                applied.add((MessageParser) metaData);
            }
        };
        SyncManager sync = new SyncManager(config, new NetworkMonitor(app, null, config),
                new ExperimentCache(app, config, false, false), bus, cohorts(config), new Context2(null, null, null, 0));
        SessionCoordinator sessions = new SessionCoordinator(config, sync);
        sessions.start();
        await(() -> applied.size() == 1);
        assertEquals(1, applied.get(0).getExperiments().size());
        sessions.onForeground(null);
        await(() -> server.gets().size() == 2);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, applied.size());
        assertTrue(sync.checkSession());
        sync.reset();
        await(() -> applied.size() == 2);
        assertEquals(3, server.gets().size());
        server.stop();
    }

    @Test
    public void networkMonitorOverrideIsKeptAndHoldsDownloads() throws Exception {
        MetadataServer server = MetadataServer.start(0);
        ClientConfig config = config(server.url(""), null);
        NetworkMonitor monitor = new NetworkMonitor(app, null, config);
        SyncManager sync = new SyncManager(config, monitor, null, null, null, null);
        assertFalse(monitor.isOnline());
        monitor.updateRunning(true);
        assertTrue(monitor.isOnline());
        assertTrue(new NetworkMonitor(app, null, config).isRunning());
        sync.download();
        assertTrue(server.gets().isEmpty());
        assertTrue(sync.checkSession());
        monitor.updateRunning(false);
        sync.download();
        assertEquals(1, server.gets().size());
        assertFalse(sync.checkSession());
        server.stop();
    }

    private static void write(File file, String text, long modified) throws Exception {
        Files.write(file.toPath(), text.getBytes(UTF_8));
        assertTrue(file.setLastModified(modified));
    }

    @Test
    public void experimentCacheReadsTheLatestStoredResponseAndRemovesStaleFiles() throws Exception {
        ClientConfig config = config(null, null);
        File dir = PersistenceStore.getDirectory(app);
        write(new File(dir, "a"), "older", 1000000L);
        write(new File(dir, "b"), "newer", 2000000L);
        ExperimentCache cache = new ExperimentCache(app, config, true, false);
        assertNull(cache.storedResponse);
        assertEquals("newer", cache.latestResponse.getDescription());
        assertEquals(2000000L, cache.latestResponse.getTimestamp().getTime());
        assertFalse(cache.isActive());
        assertFalse(cache.log(ApptimizeOptions.LogLevel.ERROR, "T", "m"));
        ExperimentCache.deleteStaleFiles(app, config);
        assertEquals(0, dir.listFiles().length);
    }

    @Test
    public void experimentCacheLogsAtTheLevelItIsGiven() {
        ExperimentCache cache = new ExperimentCache(app, config(null, null), false, false);
        assertTrue(cache.isActive());
        assertTrue(cache.log(ApptimizeOptions.LogLevel.DEBUG, "T", "m"));
        assertTrue(cache.log(ApptimizeOptions.LogLevel.NONE, "T", "n"));
        assertTrue(cache.log(ApptimizeOptions.LogLevel.ERROR, "T", "e"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        assertEquals(2, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertFalse(cache.writeCache("x"));
        cache.clearCache();
    }

    @Test
    public void cohortsAreFetchedAndTheBatchCompletesAsItsFailurePolicySays() throws Exception {
        MetadataServer server = MetadataServer.start(0);
        server.put("/c", "[\"u1\",\"u2\"]");
        ClientConfig config = config(server.url(""), null);
        CohortSync cohorts = cohorts(config);
        AtomicInteger done = new AtomicInteger();
        Completion count = new Completion() {
            public void run() { done.incrementAndGet(); }
        };
        List<String> urls = Arrays.asList(server.url("/c"), server.url("/missing"));
        cohorts.fetcher.fetchAll(urls, count, FailurePolicy.CONTINUE);
        await(() -> done.get() == 1);
        assertEquals(new HashSet<>(Arrays.asList("u1", "u2")), cohorts.cohorts.get(urls.get(0)));
        assertEquals(1, cohorts.cohorts.size());
        CohortSync restored = cohorts(config);
        new CohortSyncTask(restored).handleResponse(new CohortSyncTask(cohorts).getPayload());
        assertEquals(cohorts.cohorts, restored.cohorts);
        cohorts.fetcher.fetchAll(urls, count, FailurePolicy.ABORT);
        await(() -> server.gets().size() == 4);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, done.get());
        server.stop();
    }
}
