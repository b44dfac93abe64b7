package com.apptimize;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J8 (lifecycle, foreground/background) and J9 (UI work on the current activity). */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private final List<Object> told = new CopyOnWriteArrayList<>();
    private EventCollector hub;

    @Before
    public void registerHub() {
        hub = new EventCollector(null);
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new HubLifecycleCallbacks(hub));
    }

    private AppStateMonitor monitor(ExperimentCache guard) {
        AppStateMonitor m = new AppStateMonitor(hub, new AppEnvironment(null, null), guard);
        m.addListener(new AppStateListener() {
            public void onBackground() { told.add("bg"); }
            public void onForeground(Activity activity) { told.add(activity); }
        });
        return m;
    }

    private static ActivityController<Activity> resumed() {
        return Robolectric.buildActivity(Activity.class).setup();
    }

    @Test
    public void appCallbacksReachObserversAndMonitorGoesForegroundThenBackground() throws Exception {
        List<String> seen = new ArrayList<>();
        hub.addEvent(new ActivityObserver() {
            public void onCreated(Activity a) { seen.add("created"); }
            public void onStarted(Activity a) { seen.add("started"); }
            public void onResumed(Activity a) { seen.add("resumed"); }
            public void onPaused(Activity a) { seen.add("paused"); }
            public void onStopped(Activity a) { seen.add("stopped"); }
            public void onSaveState(Activity a) { seen.add("saved"); }
            public void onDestroyed(Activity a) { seen.add("destroyed"); }
        });
        AppStateMonitor m = monitor(null);
        assertTrue(m.isInBackground());
        ActivityController<Activity> a = resumed();
        ActivityController<Activity> b = resumed();
        assertEquals(Arrays.asList(a.get()), told);
        a.pause().stop().saveInstanceState(new Bundle()).destroy();
        b.pause();
        assertFalse(m.isInBackground());
        assertEquals(1, told.size());
        Thread.sleep(1000);
        assertTrue(m.isInBackground());
        assertEquals(Arrays.asList(a.get(), "bg"), told);
        assertEquals(Arrays.asList("created", "started", "resumed", "created", "started", "resumed",
                "paused", "stopped", "saved", "destroyed", "paused"), seen);
    }

    @Test
    public void resumeWithinTheDelayStaysForegroundAndAfterItIsToldAgain() throws Exception {
        AppStateMonitor m = monitor(null);
        ActivityController<Activity> a = resumed();
        a.pause();
        a.resume();
        Thread.sleep(1000);
        assertFalse(m.isInBackground());
        assertEquals(Arrays.asList(a.get()), told);
        a.pause();
        Thread.sleep(1000);
        a.resume();
        assertEquals(Arrays.asList(a.get(), "bg", a.get()), told);
    }

    @Test
    public void activeGuardSilencesTheListeners() {
        AppStateMonitor m = monitor(new ExperimentCache(RuntimeEnvironment.getApplication(), null, false, false));
        resumed();
        assertFalse(m.isInBackground());
        assertTrue(told.isEmpty());
    }

    private DebugFlags2 task(Runnable body) {
        return new DebugFlags2() {
            public void run() { body.run(); }
        };
    }

    private BaseActivityListener callback(List<Object> ran) {
        return new BaseActivityListener() {
            public void onActivity(Activity activity) { ran.add(activity); }
        };
    }

    @Test
    public void runnerRunsCallbacksOnTheResumedActivityAndKeepsThemWhileNoneIs() {
        ActivityRunner runner = new ActivityRunner();
        List<Object> ran = new ArrayList<>();
        runner.dispatchCallback(callback(ran));
        runner.runOnActivity(task(() -> ran.add("task")));
        assertTrue(ran.isEmpty());
        Activity a = resumed().get();
        runner.onResume(a);
        assertEquals(Arrays.asList(a, "task"), ran);
        runner.onPause(a);
        runner.dispatchCallback(callback(ran));
        assertEquals(2, ran.size());
        Activity b = resumed().get();
        runner.onResume(b);
        assertEquals(Arrays.asList(a, "task", b), ran);
        // Inside a callback on the UI thread, a new callback runs at once, before the first one ends.
        runner.runOnActivity(task(() -> {
            ran.add("outer");
            runner.dispatchCallback(callback(ran));
            ran.add("end");
        }));
        assertEquals(Arrays.asList(a, "task", b, "outer", b, "end"), ran);
        // Dispatching a view task on the UI thread runs a callback at once, even with no activity resumed.
        runner.onPause(b);
        runner.postToView(new View(b), task(() -> runner.dispatchCallback(callback(ran))));
        assertEquals(7, ran.size());
        assertNull(ran.get(6));
    }

    @Test
    public void runnerQueuesTasksInOrderOffTheUiThread() throws Exception {
        ActivityRunner runner = new ActivityRunner();
        List<Object> ran = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        runner.enqueue(task(() -> { runner.checkState(); ran.add(DeviceAppUtils.isMainThread()); }));
        runner.queue(task(() -> ran.add(2)));
        runner.enqueue(task(() -> { ran.add(3); done.countDown(); }));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(false, 2, 3), ran);
    }

    @Test
    public void checksThrowOffTheUiThreadOutsideDispatchAndOnAnotherActivity() {
        ActivityRunner runner = new ActivityRunner();
        Activity a = resumed().get();
        Activity b = resumed().get();
        runner.onResume(a);
        assertThrows(IllegalStateException.class, runner::checkState);
        assertThrows(IllegalStateException.class, () -> runner.checkActivity(b));
        Flags2.strictMode = true;
        try {
            assertThrows(IllegalStateException.class, runner::checkUiThread);
            List<Object> passed = new ArrayList<>();
            runner.runOnActivity(task(() -> {
                runner.checkUiThread();
                runner.checkState();
                runner.checkActivity(a);
                passed.add(a);
            }));
            assertEquals(1, passed.size());
        } finally {
            Flags2.strictMode = false;
        }
    }
}
