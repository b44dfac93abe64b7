package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** J16: diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void deviceAppUtilsGivesStableInstallIdAppFactsAndPostsToMain() throws Exception {
        String id = DeviceAppUtils.getInstallId(context, null);
        assertNotNull(id);
        assertEquals(id, DeviceAppUtils.getInstallId(context, null));
        assertEquals(Integer.toString(Build.VERSION.SDK_INT), DeviceAppUtils.getSdkVersion());
        assertTrue(DeviceAppUtils.getDeviceModelName().endsWith(" " + Build.MODEL));
        assertTrue(DeviceAppUtils.isMainThread());
        // The process lookup asks for the system service named by one of the empty strings: none, so "not main".
        assertFalse(DeviceAppUtils.isMainProcess(context));
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(DeviceAppUtils.isDebuggable(context, null));
        AtomicReference<Boolean> onMain = new AtomicReference<>();
        Thread worker = new Thread(() -> DeviceAppUtils.postToMainThread(new Completion() {
            public void run() { onMain.set(DeviceAppUtils.isMainThread()); }
        }));
        worker.start();
        worker.join();
        assertNull(onMain.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, onMain.get());
    }

    private int fileAttempts() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(FileLogger.TAG)) {
            if (item.msg.contains("FileNotFoundException")) n++;
        }
        return n;
    }

    @Test
    public void fileLoggerWritesOnlyWhenEnabledAndAtShutdown() {
        FileLogger.shutdown();
        Flags2.fileLogging = true;
        try {
            FileLogger.initialize(new ClientConfig(context, new ApptimizeOptions()), context, null, null);
            FileLogger.logMessage("m");
            FileLogger.logValue("k", "v");
            assertTrue(ShadowLog.getLogsForTag(FileLogger.TAG).isEmpty());
            FileLogger.enable();
            // Its file name is one of the empty strings, so the file is the files folder itself: each record
            // tries to open it, fails and logs why. Every value holds the empty marker, so logValue writes none.
            FileLogger.logMessage("m");
            FileLogger.logValue("k", "v");
            assertEquals(1, fileAttempts());
            FileLogger.shutdown();
            assertEquals(2, fileAttempts());
            FileLogger.logMessage("m");
            assertEquals(2, fileAttempts());
        } finally {
            Flags2.fileLogging = false;
        }
    }

    @Test
    public void reportsCarryTheirValuesToTheReporter() {
        ClientConfig config = new ClientConfig(context, new ApptimizeOptions());
        new SystemInfo(config).report("model");
        config.getErrorReporter().report(TaskPriority.ERROR, new IllegalStateException("boom"));
        List<Map<String, Object>> reports = config.getErrorReporter().getReports();
        assertEquals(2, reports.size());
        SystemInfoMap info = (SystemInfoMap) reports.get(0);
        assertEquals("model", info.threadingModel);
        assertEquals(DeviceAppUtils.getSdkVersion(), info.owner.sdkVersion);
        ErrorPayload error = (ErrorPayload) reports.get(1);
        assertEquals(IllegalStateException.class.getName(), error.code);
        // All keys are the empty string: the last value put stands.
        assertTrue(((String) error.get("")).contains("boom"));
    }
}
