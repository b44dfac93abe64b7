/*
 * Exercises, under Robolectric, how the library follows activity lifecycles: callbacks reaching
 * ActivityObserver instances, the app-state switch between foreground and a delayed background,
 * and how ActivityRunner runs tasks and callbacks on the resumed activity or keeps them in a
 * queue. Each test begins with a fresh setup in start(), which adds a listener that records every
 * foreground activity and each "bg" into told. The runner tests record into ran instead. The
 * background notice arrives later on another thread, so both lists are copy-on-write and tests
 * poll with awaitBackground rather than idling the main looper.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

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

/** Lifecycle, foreground/background, and UI work on the current activity, from the start. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * The app-state listener may append here from the delay's thread while the test thread reads.
     * CopyOnWriteArrayList keeps those reads consistent without locking.
     */
    private final List<Object> told = new CopyOnWriteArrayList<>();
    /**
     * A callback appends its activity and then its thread, so each callback run adds two entries,
     * while a task adds whatever its body adds.
     */
    private final List<Object> ran = new CopyOnWriteArrayList<>();

    @Before
    public void start() {
        // The listener is added after setup, so told only ever holds what the test body causes: an
        // activity object for each foreground and the string "bg" for each background.
        Apptimize.setup(RuntimeEnvironment.getApplication(), new ApptimizeOptions());
        Apptimize.appState.addListener(new AppStateListener() {
            public void onBackground() { told.add("bg"); }
            public void onForeground(Activity activity) { told.add(activity); }
        });
    }

    /**
     * setup() drives a new activity through create, start and resume, so the returned controller
     * holds a resumed activity.
     */
    private static ActivityController<Activity> resumed() {
        return Robolectric.buildActivity(Activity.class).setup();
    }

    /** Waits for the background and for the listeners' calls, which come just after it on the delay's thread. */
    private void awaitBackground(int toldCount) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds in all, and returns silently on
        // timeout, leaving the caller's assertions to fail. Both conditions are needed because
        // isInBackground can turn true before the listener has appended.
        for (int i = 0; i < 100 && !(Apptimize.appState.isInBackground() && told.size() >= toldCount); i++) Thread.sleep(50);
    }

    @Test
    public void appCallbacksReachObserversAndTheAppGoesForegroundThenBackground() throws Exception {
        List<String> seen = new ArrayList<>();
        Apptimize.lifecycle.addObserver(new ActivityObserver() {
            public void onCreated(Activity a) { seen.add("created"); }
            public void onStarted(Activity a) { seen.add("started"); }
            public void onResumed(Activity a) { seen.add("resumed"); }
            public void onPaused(Activity a) { seen.add("paused"); }
            public void onStopped(Activity a) { seen.add("stopped"); }
            public void onSaveState(Activity a) { seen.add("saved"); }
            public void onDestroyed(Activity a) { seen.add("destroyed"); }
        });
        // Before any activity resumes, the app counts as background.
        assertTrue(Apptimize.appState.isInBackground());
        ActivityController<Activity> a = resumed();
        ActivityController<Activity> b = resumed();
        // Activity a runs through its remaining callbacks while b is still resumed, so the app
        // stays foreground; b's pause then leaves no resumed activity and starts the background
        // delay.
        a.pause().stop().saveInstanceState(new Bundle()).destroy();
        b.pause();
        assertFalse(Apptimize.appState.isInBackground()); // pending: the delay has not passed
        // Only the first resume is told: b's resume, while a already holds the app in foreground,
        // adds nothing.
        assertEquals(Arrays.asList(a.get()), told);
        // Waits for two entries: a's foreground and then "bg".
        awaitBackground(2);
        assertEquals(Arrays.asList(a.get(), "bg"), told);
        // Observers get every callback of both activities in the order the controllers drove them,
        // with nothing merged or skipped.
        assertEquals(Arrays.asList("created", "started", "resumed", "created", "started", "resumed",
                "paused", "stopped", "saved", "destroyed", "paused"), seen);
    }

    @Test
    public void resumeBeforeTheDelayStaysForegroundAndAfterItIsToldAgain() throws Exception {
        ActivityController<Activity> a = resumed();
        // The resume comes within the delay, so no background is reported and no second foreground
        // is told.
        a.pause().resume();
        Thread.sleep(1000);
        assertFalse(Apptimize.appState.isInBackground());
        assertEquals(Arrays.asList(a.get()), told);
        a.pause();
        awaitBackground(2);
        // A resume after the background has completed is a new foreground, so a is told again.
        a.resume();
        assertEquals(Arrays.asList(a.get(), "bg", a.get()), told);
        // While the diagnostics guard is active, the listeners are told nothing.
        Apptimize.diagnostics.setActive(true);
        // told already holds three entries, so awaitBackground(3) returns as soon as the app
        // reaches background, and the resume that follows adds nothing while the guard is on.
        a.pause();
        awaitBackground(3);
        a.resume();
        assertFalse(Apptimize.appState.isInBackground());
        assertEquals(3, told.size());
    }

    /**
     * Wraps a lambda as a BaseTask, whose run() the runner calls.
     */
    private BaseTask task(Runnable body) {
        return new BaseTask() {
            public void run() { body.run(); }
        };
    }

    /**
     * Each call makes a new listener, so dispatching it twice runs two separate callbacks; the
     * recorded thread is compared with the main looper's thread.
     */
    private BaseActivityListener callback() {
        return new BaseActivityListener() {
            public void onActivity(Activity activity) { ran.add(activity); ran.add(Thread.currentThread()); }
        };
    }

    @Test
    public void runnerRunsCallbacksOnTheResumedActivityAndKeepsThemWhileNoneIs() throws Exception {
        ActivityRunner runner = Apptimize.runner;
        Thread ui = Looper.getMainLooper().getThread();
        // With no resumed activity, both the callback and the task are held rather than dropped or
        // run.
        runner.dispatchCallback(callback());
        runner.runOnActivity(task(() -> ran.add("task")));
        assertTrue(ran.isEmpty());
        ActivityController<Activity> a = resumed();
        // On resume the held items run on the UI thread in the order they were submitted: the
        // callback first, then the task.
        assertEquals(Arrays.asList(a.get(), ui, "task"), ran);
        a.pause();
        // While the only activity is paused, a new callback is held again, and the later resume
        // runs it.
        runner.dispatchCallback(callback());
        assertEquals(3, ran.size());
        a.resume();
        assertEquals(Arrays.asList(a.get(), ui, "task", a.get(), ui), ran);
        ran.clear();
        // Inside a callback on the UI thread, a new callback runs at once, before the first one ends.
        runner.runOnActivity(task(() -> {
            ran.add("outer");
            runner.dispatchCallback(callback());
            ran.add("end");
        }));
        assertEquals(Arrays.asList("outer", a.get(), ui, "end"), ran);
        ran.clear();
        // From another thread, it is posted to the activity's UI thread.
        Thread worker = new Thread(() -> runner.dispatchCallback(callback()));
        worker.start();
        worker.join();
        // Nothing has run yet because the posted callback waits on the main looper until the
        // looper is idled.
        assertTrue(ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(a.get(), ui), ran);
    }

    @Test
    public void runnerQueuesTasksInOrderOffTheUiThread() throws Exception {
        ActivityRunner runner = Apptimize.runner;
        CountDownLatch done = new CountDownLatch(1);
        // Inside a queued task checkState passes, unlike on the bare test thread, and the task
        // records that it is not on the main thread.
        runner.enqueue(task(() -> { runner.checkState(); ran.add(DeviceAppUtils.isMainThread()); }));
        // Tasks added by queue and by enqueue run in one order here: the queue task runs between
        // the two enqueued ones.
        runner.queue(task(() -> ran.add(2)));
        runner.enqueue(task(() -> { ran.add(3); done.countDown(); }));
        // The last task counts the latch down, so waiting on it waits for the whole queue; the
        // five-second bound turns a hang into a failure.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(false, 2, 3), ran);
    }

    @Test
    public void checksThrowOnAnotherThreadActivityOrOutsideADispatch() {
        ActivityRunner runner = Apptimize.runner;
        Activity a = resumed().get();
        Activity other = Robolectric.buildActivity(Activity.class).create().get();
        // On the test thread, outside any runner dispatch, checkState throws.
        assertThrows(IllegalStateException.class, runner::checkState);
        // checkActivity rejects an activity other than the resumed one; other was only created.
        assertThrows(IllegalStateException.class, () -> runner.checkActivity(other));
        // The flag is static, so the finally block resets it and a failing assertion cannot leave
        // it on for later tests.
        BehaviourFlags.strictMode = true;
        try {
            assertThrows(IllegalStateException.class, runner::checkUiThread);
            // Inside a task run on the resumed activity all three checks pass, and the task runs
            // before runOnActivity returns, since ran already holds a on the next line.
            runner.runOnActivity(task(() -> {
                runner.checkUiThread();
                runner.checkState();
                runner.checkActivity(a);
                ran.add(a);
            }));
            assertEquals(Arrays.asList(a), ran);
        } finally {
            BehaviourFlags.strictMode = false;
        }
    }
}
