/*
 * Covers analytics events and the mirroring of state between processes. Builders must produce the
 * expected JSON, and EventQueue must filter, count and upload events to a local MetadataServer.
 * The user id must be held back while the library is disabled. ServiceClient exchanges Messages
 * with ApptimizeService and retries after failed transactions. Every JSON and Bundle key is "", so
 * each object keeps only the value written last, and the assertions read exactly that value. The
 * helpers work together: register installs the binder that bindService returns before setup binds,
 * registerFailingOnce wraps a binder so that one chosen transaction throws, and await polls while
 * idling the main looper.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import com.apptimize.stubs.MetadataServer;

import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Analytics events and their queue, and mirroring through the library's service. JSON and Bundle keys are all "". */
@RunWith(RobolectricTestRunner.class)
public class EventsIpcTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every key is "", so each put overwrites the same entry, and opt("") returns the value
     * written last, which is the event's final extra.
     */
    private static Object last(BuilderBase<?, ?> builder) throws Exception {
        return builder.create().toJson().opt("");
    }

    @Test
    public void eachBuilderBuildsItsEventWhoseJsonEndsWithItsExtras() throws Exception {
        // EventPayload keeps one of these two ranges, the one whose last field reads 2, while
        // ChainedBuilder keeps both.
        List<TimeRange> ranges = Arrays.asList(new TimeRange(0, -1, 5), new TimeRange(0, 9, 2));
        assertEquals("s", last(new SimpleEventBuilder(EventKind.DEFAULT).setName("s").setTime(3).setProperties(new HashMap<>())));
        assertEquals("", last(new DefaultBuilder(EventKind.DEFAULT).setTime(3)));
        assertEquals(3, last(new CountedEventBuilder(EventKind.DEFAULT).setCount(3)));
        assertEquals(4L, last(new FrameBuilder(EventKind.DEFAULT).withRetries(1).withTimeout(4)));
        JSONArray kept = (JSONArray) last(EventPayload.newBuilder().setCount(1).setFilters(ranges));
        assertEquals(1, kept.length());
        assertEquals(2L, kept.getJSONObject(0).getLong(""));
        assertEquals("l", last(StringEvent.createDefault().setLabel("l")));
        assertEquals(6L, last(new ResultEventBuilder(EventKind.DEFAULT).withTimeout(6)));
        assertEquals(1, ((JSONObject) last(new ParamsEventBuilder(EventKind.DEFAULT).withParams(Collections.<String, Object>singletonMap("k", 1)))).getInt("k"));
        assertEquals("n", last(NamedEvent.createDefault().setLabel("n")));
        assertEquals(8L, last(TimedEvent.createDefault().withDelay(7).withInterval(8)));
        assertEquals(2, ((JSONArray) last(new ChainedBuilder(EventKind.DEFAULT).setIds(Collections.singleton(1L)).setFilters(ranges))).length());
        assertEquals(VariableKey.STRING, last(new VariableEventBuilder(EventKind.DEFAULT).setVariableKey(VariableKey.STRING)));
    }

    private static BaseEvent event(EventKind type, String name) {
        return new SimpleEventBuilder(type).setName(name).create();
    }

    @Test
    public void queueKeepsEventsAndUploadsTheWhitelistedOnesToTheServer() throws Exception {
        MetadataServer server = MetadataServer.start(0);
        Apptimize.setup(app, new ApptimizeOptions().setServerUrl(server.url("")));
        EventQueue queue = Apptimize.events;
        queue.add(event(EventKind.DEFAULT, "a"));
        queue.add(event(EventKind.DEFAULT, "b"));
        // The whitelist is set after "a" and "b" are queued.
        queue.setWhitelist(Collections.singleton("a"));
        queue.add(event(EventKind.DEFAULT, "c"));
        queue.setUserId("u");
        queue.close();
        queue.add(event(EventKind.DEFAULT, "a"));
        server.stop();
        // Exactly one post arrives, holding one event named "a". "b", queued before the whitelist,
        // and "c", queued after it, are both left out.
        assertEquals(1, server.posts().size());
        JSONArray sent = new JSONObject(server.posts().get(0).text()).getJSONArray("");
        assertEquals(1, sent.length());
        assertEquals("a", sent.getJSONObject(0).getString(""));
    }

    @Test
    public void eventQueuedThroughTheFacadeIsUploadedWhenTheAppGoesToTheBackground() throws Exception {
        MetadataServer server = MetadataServer.start(0);
        Apptimize.setup(app, new ApptimizeOptions().setServerUrl(server.url("/r")));
        Apptimize.queueEvent(StringEvent.createDefault().setLabel("l").create());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The activity is in the foreground, so nothing should be uploaded within this wait.
        Thread.sleep(300);
        assertTrue(server.posts().isEmpty());
        // Pausing and stopping the only activity sends the app to the background, and that starts
        // the upload.
        activity.pause().stop();
        await(() -> !server.posts().isEmpty());
        server.stop();
        // The post goes to the path of the configured server URL.
        assertEquals("/r", server.posts().get(0).path);
        assertEquals("l", new JSONObject(server.posts().get(0).text()).getJSONArray("").getJSONObject(0).getString(""));
    }

    @Test
    public void queueCountsEventsPerTypeKeepingTheLatestAndStoreFailures() throws Exception {
        // Each bucket now keeps only its two newest entries. The field is static, so the finally
        // block restores 16 to stop the change leaking into other tests.
        Analytics.entryCount = 2;
        try {
            Apptimize.setup(app, new ApptimizeOptions());
            EventQueue queue = Apptimize.events;
            for (String name : new String[]{"a", "b", "c"}) {
                queue.add(event(EventKind.DEFAULT, name));
            }
            queue.add(event(EventKind.NAMED, "d"));
            // Buckets are keyed by the kind's ordinal as a long.
            Bucket bucket = queue.statistics.get((long) EventKind.DEFAULT.ordinal());
            assertEquals(3, bucket.hits);
            assertEquals(3, bucket.errors); // the start's store refuses writes (the database can't be opened)
            // Entries are kept newest first: "c", then "b". "a" fell out once the limit of two was
            // reached.
            assertEquals("c", bucket.entries[0].key);
            assertEquals("b", bucket.entries[1].key);
            assertEquals(1, queue.statistics.get((long) EventKind.NAMED.ordinal()).hits);
        } finally {
            Analytics.entryCount = 16;
        }
    }

    @Test
    public void userIdIsHeldBackWhileDisabledAndStoredOnceEnabled() throws Exception {
        Apptimize.setup(app, new ApptimizeOptions());
        EventQueue queue = Apptimize.events;
        Apptimize.config.getState().setEnabled(false);
        Apptimize.setUserId("u1");
        // setUserId passes the value on asynchronously, so the test polls until the queue holds
        // it.
        await(() -> !queue.pendingValues.isEmpty());
        assertEquals(Collections.singletonMap("", "u1"), queue.pendingValues);
        Apptimize.config.getState().setEnabled(true);
        queue.setUserId("u2");
        queue.close();
        // Once enabled, a later setUserId and close leave no pending value behind.
        assertTrue(queue.pendingValues.isEmpty());
    }

    /**
     * Runs up to 600 rounds of idling the main looper and sleeping 10 ms, about 6 s in all. The
     * final assert makes a timeout fail the test instead of hanging it.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Message message(int what, Bundle data, Messenger replyTo) {
        Message message = Message.obtain(null, what);
        message.setData(data);
        message.replyTo = replyTo;
        return message;
    }

    // The host's part (ANDROID.md): the service's binder, registered before the start binds.
    private IBinder register(IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), binder);
        return binder;
    }

    /**
     * Gathers providerName from each ActionParams error report, which is how the test sees which
     * stores were re-checked and reported.
     */
    private static Set<Object> rechecked() {
        Set<Object> keys = new HashSet<>();
        for (Map<String, Object> report : Apptimize.config.getErrorReporter().getReports()) {
            if (report instanceof ActionParams) {
                keys.add(((ActionParams) report).providerName);
            }
        }
        return keys;
    }

    @Test
    public void mirrorsThroughTheServiceAndRechecksADifferingChecksum() throws Exception {
        // The real service's binder is registered, so the client built by setup binds to it.
        Messenger service = new Messenger(register(Robolectric.setupService(ApptimizeService.class).onBind(null)));
        Apptimize.setup(app, new ApptimizeOptions());
        ServiceClient client = Apptimize.serviceClient;
        CountDownLatch answered = new CountDownLatch(1);
        client.setListener(answered::countDown);
        // Robolectric runs one process: the test stands for another process's client (its pid, its reply messenger).
        List<Message> other = new ArrayList<>();
        // Message.obtain(m) copies each message, because the Looper recycles a Message after
        // dispatching it.
        Messenger otherProcess = new Messenger(new Handler(Looper.getMainLooper(), m -> other.add(Message.obtain(m))));
        Bundle pid = new Bundle();
        pid.putInt("", 4242);
        // A handshake (what 2) carrying the pid 4242; the service answers the reply messenger with
        // what 2.
        service.send(message(2, pid, otherProcess));
        await(() -> answered.getCount() == 0 && other.size() == 1);
        assertEquals(2, other.get(0).what);

        Apptimize.network.updateRunning(true); // a registered call of an owner the start made: a value report
        await(() -> other.size() == 2);
        // what 3 is the value report passed on to the other process.
        assertEquals(3, other.get(1).what);
        // All the report's Bundle keys are "": only the last value, the arguments, stays.
        Message received = other.get(1);
        assertArrayEquals(new Object[]{true}, (Object[]) received.getData().getSerializable(""));
        // The receiving process's client reads the key as null and its ConnectionManager holds no store under it:
        // the report stops before replay(). (Robolectric gives this process's client the pid 0, which is also what
        // the sender's pid reads as, so the service passes the report to no client here: the test hands it over.)
        assertThrows(NullPointerException.class, () -> client.handleValueReport(received));

        // The service answers a sync with a check of each store; only the key survives in its Bundle, so the
        // checksum reads 0: a store whose own differs is re-checked after 2 s and reported, an equal one is not.
        client.requestSync();
        // A store with a differing checksum is re-checked only after a delay, so the test polls
        // for its report.
        await(() -> rechecked().contains("NetworkMonitor"));
        assertFalse(rechecked().contains("ImageLoader"));

        // The idle loop that follows gives the flush and the close about a second to reach the
        // service.
        client.flush();
        client.close();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Apptimize.network.updateRunning(false); // after the close the service keeps no process: nothing passed on
        shadowOf(Looper.getMainLooper()).idle();
        // The count is still two, so no report reached the other process after the close.
        assertEquals(2, other.size());
    }

    @Test
    public void clientAsksForTheChecksOnceTheServiceAnswersItsHandshakeAndFlushesInTheBackground() throws Exception {
        List<Integer> sent = new CopyOnWriteArrayList<>();
        // The service, as another process would see it: it answers the handshake and keeps what it is sent.
        register(new Messenger(new Handler(Looper.getMainLooper(), m -> {
            // Only the handshake is answered, and with a bare what-2 reply; every message's what
            // is recorded whether or not it is answered.
            if (m.what == 2) {
                try {
                    m.replyTo.send(Message.obtain(null, 2));
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }
            // add always returns true, which tells the Handler that the message was handled.
            return sent.add(m.what);
        })).getBinder());
        Apptimize.setup(app, new ApptimizeOptions());
        // The client sends what 4 only after the handshake is answered, and what 5 once the
        // activity is paused.
        await(() -> sent.contains(4));
        Robolectric.buildActivity(Activity.class).setup().pause();
        await(() -> sent.contains(5));
        // The exact list proves that nothing else was sent and that the order was handshake, sync
        // request, flush.
        assertEquals(Arrays.asList(2, 4, 5), sent);
    }

    // A local binder never fails: the one registered throws the given failure on its transaction of that index.
    private AtomicInteger registerFailingOnce(IBinder binder, int index, RemoteException failure) throws Exception {
        // Loads the hidden interface behind Messenger by name, because it is not public API.
        Class<?> type = Class.forName("android.os.IMessenger");
        // Robolectric's binder lives in this process, so this returns the real implementation the
        // proxy forwards to.
        Object target = binder.queryLocalInterface(type.getName());
        AtomicInteger sends = new AtomicInteger();
        Object failingOnce = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getName().equals("asBinder")) {
                return binder;
            }
            // Counts every call except asBinder, starting from 0, so index 0 makes the first send
            // throw and index 1 the second.
            if (sends.getAndIncrement() == index) {
                throw failure;
            }
            return m.invoke(target, a);
        });
        // The outer proxy answers queryLocalInterface with the failing wrapper, so a Messenger
        // built on this binder sends through it. Every other call goes to the real binder.
        register((IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[]{IBinder.class},
                (p, m, a) -> m.getName().equals("queryLocalInterface") ? failingOnce : m.invoke(binder, a)));
        return sends;
    }

    @Test
    public void handshakeIsRetriedAfterATooLargeTransaction() throws Exception {
        // The first transaction, the handshake, throws TransactionTooLargeException.
        AtomicInteger sends = registerFailingOnce(Robolectric.setupService(ApptimizeService.class).onBind(null), 0,
                new TransactionTooLargeException());
        Apptimize.setup(app, new ApptimizeOptions());
        CountDownLatch answered = new CountDownLatch(1);
        Apptimize.serviceClient.setListener(answered::countDown);
        await(() -> answered.getCount() == 0 && sends.get() == 3); // the handshake twice, then the sync request
        Thread.sleep(100);
        // After a further 100 ms the count is still 3, so no extra send followed the retry.
        assertEquals(3, sends.get());
    }

    @Test
    public void aMessageToAServiceThatDiedIsSentAgainOnceRebound() throws Exception {
        List<Integer> sent = new CopyOnWriteArrayList<>();
        // The service's process has died by the client's second message: that send finds its binder dead.
        registerFailingOnce(new Messenger(new Handler(Looper.getMainLooper(), m -> sent.add(m.what))).getBinder(), 1,
                new DeadObjectException());
        Apptimize.setup(app, new ApptimizeOptions());
        await(() -> sent.contains(2));
        Apptimize.serviceClient.flush();
        await(() -> sent.contains(5)); // bound again, the handshake, then the flush
        // The flush that met the dead binder is not recorded. What remains is the first handshake,
        // the handshake after rebinding, and the flush sent again.
        assertEquals(Arrays.asList(2, 2, 5), sent);
    }
}
