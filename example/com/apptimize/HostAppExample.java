package com.apptimize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.apptimize.stubs.MetadataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: a host app's activity starts the library and listens to it, under Robolectric.
 * The metadata (two experiments; with the hidden keys, experiment 1's variant 11 takes every user and
 * experiment 2's variant 21 has a rule that matches nobody) is served by the stand-in of the metadata server.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    static final String METADATA = "{'':{'1':{'':{'11':{'':[[0,100]]}}},'2':{'':{'21':{'':[{}]}}}}}";
    static String serverUrl;

    /** The host app's main activity. */
    public static class MainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Apptimize.setup(this, new ApptimizeOptions().setServerUrl(serverUrl));
            Apptimize.appState.addListener(new AppStateListener() {
                public void onForeground(Activity activity) {
                    System.out.println("app in the foreground with " + activity.getClass().getSimpleName());
                }

                public void onBackground() {
                    System.out.println("app in the background");
                }
            });
            Apptimize.bus.enrollmentListeners.add(new Apptimize.OnTestEnrollmentChangedListener() {
                public void onEnrolledInTest(ApptimizeTestInfo info) {
                    System.out.println("enrolled in a test: variant " + info.getVariantId());
                }

                public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                    System.out.println("left a test: variant " + info.getVariantId() + ", " + reason);
                }
            });
        }
    }

    @Test
    public void run() throws Exception {
        MetadataServer server = MetadataServer.start(0);
        server.put("/metadata", METADATA);
        serverUrl = server.url("/metadata");
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            for (int i = 0; i < 200 && (Apptimize.stateSync.getState() == null || Apptimize.bus.getCurrent() == null); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("metadata downloads: " + server.gets().size());
            System.out.println("enrolled variants: " + Apptimize.stateSync.getState().getEnrolledIds());
        } finally {
            server.stop();
        }
    }
}
