package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.TransactionTooLargeException;

import com.apptimize.stubs.MetadataServer;

import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J6 analytics events and their queue, J7 mirroring through the library's service. JSON and Bundle keys are all "". */
@RunWith(RobolectricTestRunner.class)
public class EventsIpcTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Object last(BuilderBase<?, ?> builder) throws Exception {
        return builder.create().toJson().opt("");
    }

    @Test
    public void eachBuilderBuildsItsEventWhoseJsonEndsWithItsExtras() throws Exception {
        List<TimeRange> ranges = Arrays.asList(new TimeRange(0, -1, 5), new TimeRange(0, 9, 2));
        assertEquals("s", last(new SimpleEventBuilder(Owner.DEFAULT).setName("s").setTime(3).setProperties(new HashMap<>())));
        assertEquals("", last(new DefaultBuilder(Owner.DEFAULT).setTime(3)));
        assertEquals(3, last(new CountedEventBuilder(Owner.DEFAULT).setCount(3)));
        assertEquals(4L, last(new FrameBuilder(Owner.DEFAULT).withRetries(1).withTimeout(4)));
        JSONArray kept = (JSONArray) last(EventPayload.newBuilder().setCount(1).setFilters(ranges));
        assertEquals(1, kept.length());
        assertEquals(2L, kept.getJSONObject(0).getLong(""));
        assertEquals("l", last(StringEvent.createDefault().setLabel("l")));
        assertEquals(6L, last(new SelfTypeBuilder(Owner.DEFAULT).withTimeout(6)));
        assertEquals(1, ((JSONObject) last(new TextBuilder(Owner.DEFAULT).withParams(Collections.<String, Object>singletonMap("k", 1)))).getInt("k"));
        assertEquals("n", last(NamedEvent.createDefault().setLabel("n")));
        assertEquals(8L, last(TimedEvent.createDefault().withDelay(7).withInterval(8)));
        assertEquals(2, ((JSONArray) last(new ChainedBuilder(Owner.DEFAULT).setIds(Collections.singleton(1L)).setFilters(ranges))).length());
        assertEquals(VariableKey.STRING, last(new TypedEventBuilder(Owner.DEFAULT).setVariableKey(VariableKey.STRING)));
    }

    private EventQueue queue(String url) {
        ClientConfig config = new ClientConfig(app, new ApptimizeOptions().setServerUrl(url));
        return new EventQueue(config, DatabaseHelper.getInstance(app, StorageMode.PRIMARY, (ThreadPoolExecutor) Executors.newFixedThreadPool(1)));
    }

    private static BaseEvent event(Owner type, String name) {
        return new SimpleEventBuilder(type).setName(name).create();
    }

    @Test
    public void queueKeepsEventsAndUploadsTheWhitelistedOnesToTheServer() throws Exception {
        MetadataServer server = MetadataServer.start(0);
        EventQueue queue = queue(server.url(""));
        queue.add(event(Owner.DEFAULT, "a"));
        queue.add(event(Owner.DEFAULT, "b"));
        queue.setWhitelist(Collections.singleton("a"));
        queue.add(event(Owner.DEFAULT, "c"));
        queue.setUserId("u");
        queue.close();
        queue.add(event(Owner.DEFAULT, "a"));
        server.stop();
        assertEquals(1, server.posts().size());
        JSONArray sent = new JSONObject(server.posts().get(0).text()).getJSONArray("");
        assertEquals(1, sent.length());
        assertEquals("a", sent.getJSONObject(0).getString(""));
    }

    @Test
    public void queueCountsEventsPerTypeKeepingTheLatestAndStoreFailures() throws Exception {
        Analytics.entryCount = 2;
        try {
            EventQueue queue = queue(null);
            for (String name : new String[]{"a", "b", "c"}) {
                queue.add(event(Owner.DEFAULT, name));
            }
            queue.add(event(Owner.NAMED, "d"));
            Bucket bucket = queue.statistics.get((long) Owner.DEFAULT.ordinal());
            assertEquals(3, bucket.hits);
            assertEquals(3, bucket.errors); // the database's name is "": storing fails
            assertEquals("c", bucket.entries[0].key);
            assertEquals("b", bucket.entries[1].key);
            assertEquals(1, queue.statistics.get((long) Owner.NAMED.ordinal()).hits);
        } finally {
            Analytics.entryCount = 16;
        }
    }

    @Test
    public void userIdIsHeldBackWhileDisabledAndStoredOnceEnabled() {
        EventQueue queue = queue(null);
        queue.config.getState().setEnabled(false);
        new SetUserIdTask(queue, "u1").run();
        assertEquals(Collections.singletonMap("", "u1"), queue.pendingValues);
        queue.config.getState().setEnabled(true);
        new SetUserIdTask(queue, "u2").run();
        assertTrue(queue.pendingValues.isEmpty());
    }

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

    private IBinder register(IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), binder);
        return binder;
    }

    @Test
    public void mirrorsThroughTheServiceAndRechecksADifferingChecksum() throws Exception {
        ClientConfig config = new ClientConfig(app, new ApptimizeOptions());
        ConnectionManager manager = new ConnectionManager(false);
        ServiceClient client = new ServiceClient(manager, app, config.getDispatcher());
        manager.attach(client);
        NetworkMonitor monitor = new NetworkMonitor(app, null, config);
        Messenger service = new Messenger(register(Robolectric.setupService(ApptimizeService.class).onBind(null)));
        List<Message> other = new ArrayList<>();
        Messenger otherProcess = new Messenger(new Handler(Looper.getMainLooper(), m -> other.add(Message.obtain(m))));
        Bundle pid = new Bundle();
        pid.putInt("", 4242);
        service.send(message(2, pid, otherProcess));
        CountDownLatch answered = new CountDownLatch(1);
        client.setListener(answered::countDown);
        client.bind();
        await(() -> answered.getCount() == 0 && other.size() == 1);
        assertEquals(2, other.get(0).what);

        monitor.updateRunning(true);
        await(() -> other.size() == 2);
        assertEquals(3, other.get(1).what);
        assertArrayEquals(new Object[]{true}, (Object[]) other.get(1).getData().getSerializable(""));
        // The receiving side: the store repeats the call on its owner and answers the owner's checksum.
        assertEquals(0L, manager.getStore("NetworkMonitor").record("", new Object[]{false}));
        assertFalse(monitor.isRunning());

        monitor.updateRunning(true);
        client.requestSync(); // answered with a check of NetworkMonitor; only the key fits the bundle, so 0 differs from 1
        await(() -> !config.getErrorReporter().getReports().isEmpty());
        assertTrue(config.getErrorReporter().getReports().get(0) instanceof ActionParams);

        monitor.updateRunning(false);
        Bundle key = new Bundle();
        key.putString("", "NetworkMonitor");
        service.send(message(1, key, null)); // a check from the other process: equal, so no re-check
        await(() -> other.size() == 5);
        Thread.sleep(2500);
        assertEquals(1, config.getErrorReporter().getReports().size());

        client.flush();
        client.close();
        monitor.updateRunning(true); // after the close the service passes nothing on
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(5, other.size());
        manager.attach(null);
    }

    @Test
    public void handshakeIsRetriedAfterATooLargeTransaction() throws Exception {
        ServiceClient client = new ServiceClient(new ConnectionManager(true), app, new ClientConfig(app, new ApptimizeOptions()).getDispatcher());
        IBinder binder = Robolectric.setupService(ApptimizeService.class).onBind(null);
        Class<?> type = Class.forName("android.os.IMessenger");
        Object target = binder.queryLocalInterface(type.getName());
        AtomicInteger sends = new AtomicInteger();
        Object failingOnce = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getName().equals("asBinder")) {
                return binder;
            }
            if (sends.getAndIncrement() == 0) {
                throw new TransactionTooLargeException();
            }
            return m.invoke(target, a);
        });
        register((IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[]{IBinder.class},
                (p, m, a) -> m.getName().equals("queryLocalInterface") ? failingOnce : m.invoke(binder, a)));
        CountDownLatch answered = new CountDownLatch(1);
        client.setListener(answered::countDown);
        client.bind();
        await(() -> answered.getCount() == 0);
        assertEquals(2, sends.get());
    }
}
