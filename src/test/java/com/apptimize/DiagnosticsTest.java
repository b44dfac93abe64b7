/*
 * Robolectric tests of the library's diagnostics: device and thread helpers, the file logger
 * switched on by a downloaded config, replay failures and the error reporter's entries. The tests
 * share static state (FileLogger, BehaviourFlags and the setup's singletons), so the before hook
 * shuts the logger down and the after hook clears the logging flag. records counts FileLogger's
 * lines mentioning FileNotFoundException, one for each write attempted.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Looper;

import com.apptimize.stubs.MetadataServer;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Diagnostics, from the start. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        FileLogger.shutdown(); // a logger enabled by an earlier test's channel
    }

    @After
    public void stop() {
        // Clears the library switch so the next test starts with file logging off.
        BehaviourFlags.fileLogging = false;
    }

    // The log's file name is one of the empty strings, so its file is the files folder itself: each record
    // tries to open it, fails and logs why.
    private static int records() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(FileLogger.TAG)) {
            if (item.msg.contains("FileNotFoundException")) n++;
        }
        return n;
    }

    @Test
    public void diagnosticsRunFromTheStart() throws Exception {
        MetadataServer server = MetadataServer.start(0);
        server.put("/m", "{'':['']}"); // the server's logging switch: its ids hold this device's (empty) tag
        // Setup is pointed at the local server so the metadata download reaches the stubbed
        // response.
        Apptimize.setup(app, new ApptimizeOptions().setServerUrl(server.url("/m")));
        ClientConfig config = Apptimize.config;
        String id = config.getEnvironment().getInstallId();
        assertNotNull(id);
        // The install id read through the config and through the device helper must agree.
        assertEquals(id, DeviceAppUtils.getInstallId(app, config));
        assertEquals(Integer.toString(Build.VERSION.SDK_INT), DeviceAppUtils.getSdkVersion());
        assertTrue(DeviceAppUtils.getDeviceModelName().endsWith(" " + Build.MODEL));
        assertTrue(DeviceAppUtils.isMainThread());
        // The process lookup asks for the system service named by one of the empty strings: none, so "not main".
        assertFalse(DeviceAppUtils.isMainProcess(app));
        // Marks the app debuggable in its application info before asking whether it is.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(DeviceAppUtils.isDebuggable(app, config));
        AtomicReference<Boolean> onMain = new AtomicReference<>();
        // A background thread posts a task that records whether it runs on the main thread.
        Thread worker = new Thread(() -> DeviceAppUtils.postToMainThread(new Completion() {
            public void run() { onMain.set(DeviceAppUtils.isMainThread()); }
        }));
        worker.start();
        worker.join();
        // The main looper has not been idled, so the posted task is still waiting.
        assertNull(onMain.get());
        // Idling runs the posted task on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, onMain.get());

        FileLogger.lastFlushTime = 1L; // the timer flushes the session only once the test resets it
        // Polls up to 100 times every 50 ms, about five seconds, for the download to enable the
        // logger.
        for (int i = 0; i < 100 && !FileLogger.enabled; i++) Thread.sleep(50); // the download turns the file log on
        server.stop();
        NetworkTest.drain(); // the download's processing has run, the logger on: its state is one record
        assertEquals(1, records());
        // Each message is one more write attempt, taking the count from 1 to 2.
        FileLogger.logMessage("m");
        assertEquals(2, records());
        FileLogger.resetFlushTimer(); // the timer flushes the session (the start's bus and tree) on its next tick
        // Waits up to about three seconds, 60 checks 50 ms apart, for TreeDelegate to log, the
        // sign that the session flush ran.
        for (int i = 0; i < 60 && ShadowLog.getLogsForTag(TreeDelegate.TAG).isEmpty(); i++) Thread.sleep(50);
        assertNotEquals(0L, FileLogger.lastFlushTime);
        assertFalse(ShadowLog.getLogsForTag(TreeDelegate.TAG).isEmpty());
        FileLogger.shutdown();
        assertEquals(4, records()); // the session's flush wrote the state again, and the shutdown its message

        // The start reported the database it could not open, then the device's facts and the thread it ran on.
        List<Map<String, Object>> reports = config.getErrorReporter().getReports();
        // The first report is the database error from startup, the second the system info.
        ErrorPayload error = (ErrorPayload) reports.get(0);
        assertTrue(error.code.endsWith("Exception"));
        assertEquals(error.stackTrace, error.get("")); // all keys are the empty string: the last value put stands
        SystemInfoMap info = (SystemInfoMap) reports.get(1);
        // The system info names the thread that ran setup, here the test thread.
        assertEquals(Thread.currentThread().getName(), info.threadingModel);
        assertEquals(DeviceAppUtils.getSdkVersion(), info.owner.sdkVersion);
    }

    @Test
    public void failedReplayOfAnotherProcessesCallIsReportedAsAnExceptionMap() {
        Apptimize.setup(app, new ApptimizeOptions());
        // Stores a default value so the cache store holds data before the replay.
        Apptimize.values.store(KeyNamespace.DEFAULTS, Collections.<String, Object>singletonMap("k", 1));
        // All method names are "": the store's last registered one, removeNamespace, fails on a null namespace.
        Apptimize.connections.getStore("CacheEntryStore").replay("", new Object[]{null});
        List<Map<String, Object>> reports = Apptimize.config.getErrorReporter().getReports();
        // The replay's report is the last one added.
        ExceptionMap report = (ExceptionMap) reports.get(reports.size() - 1);
        // The replay wraps the failure, so the NullPointerException is the cause, not the
        // exception itself.
        assertTrue(report.exception.getCause() instanceof NullPointerException);
        // The report keeps the config's dispatcher itself.
        assertSame(Apptimize.config.getDispatcher(), report.dispatcher);
    }

    @Test
    public void disabledLoggerWritesNothing() {
        BehaviourFlags.fileLogging = true; // the library's own switch: FileLogger.initialize acts only with it
        Apptimize.setup(app, new ApptimizeOptions());
        // With the switch on but the logger never enabled, these calls write nothing.
        FileLogger.logMessage("m");
        FileLogger.logList("k", Collections.<ConfigParser>emptyList());
        BehaviourFlags.fileLogging = false;
        // Enabling after the switch is turned off still leaves these calls writing nothing.
        FileLogger.enable();
        FileLogger.logMessage("m");
        FileLogger.logList("k", Collections.<ConfigParser>emptyList());
        FileLogger.shutdown();
        // Neither phase tried a write, so no FileNotFoundException lines exist.
        assertEquals(0, records());
    }
}
