/*
 * A JUnit test under Robolectric that plays a host app against a local metadata server. It serves
 * METADATA and builds MainActivity, whose onCreate starts the library and registers listeners that
 * append to told, then waits on told for the processed notice. It then queues an event, sends the
 * activity to the background and waits for the server to record an upload. Next it holds downloads
 * across a reset, and after releasing them and resuming the activity it waits for a new metadata
 * download. serverUrl carries the server's address from the test into onCreate, so run must set it
 * before the activity is built.
 */
package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTestInfo;
import com.apptimize.StringEvent;
import com.apptimize.stubs.MetadataServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's example: a host app, in a package of its own, starts the library from its activity and uses it
 * through the facade's public entries only, under Robolectric. The metadata (two experiments; with the hidden keys,
 * experiment 1's variant 11 takes every user and experiment 2's variant 21 has a rule that matches nobody) is
 * served by the stand-in of the metadata server, which also records the uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    static final String METADATA = "{'':{'1':{'':{'11':{'':[[0,100]]}}},'2':{'':{'21':{'':[{}]}}}}}";
    static String serverUrl;
    /**
     * Appended to by the listeners through tell and read by await's conditions; the copy-on-write
     * list lets a condition read it while a listener appends.
     */
    static final List<String> told = new CopyOnWriteArrayList<>();

    /** The host app's main activity. */
    public static class MainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // serverUrl must already be set by run; setup keys on the Application, so a second
            // creation of this activity would not start the library again.
            Apptimize.setup(this, new ApptimizeOptions().setServerUrl(serverUrl));
            Apptimize.addOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
                public void onEnrolledInTest(ApptimizeTestInfo info) {
                    tell("enrolled in a test: variant " + info.getVariantId());
                }

                public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                    tell("left a test: variant " + info.getVariantId() + ", " + reason);
                }
            });
            // The first wait in run looks for this exact string, so changing it here breaks that
            // wait.
            Apptimize.addOnExperimentsProcessedListener(() -> tell("experiments processed"));
            // No rule of the served metadata reads it (their keys are hidden), but the next evaluation has it.
            Apptimize.setAttributes(Collections.<String, Object>singletonMap("plan", "gold"));
            Apptimize.setUserId("user-1");
        }
    }

    static void tell(String what) {
        told.add(what);
        // The printed flag shows on which thread the library called the listener.
        System.out.println(what + " (on the main thread: " + (Looper.myLooper() == Looper.getMainLooper()) + ")");
    }

    /**
     * Polls done up to 400 times, each time idling the main looper so tasks posted to it, such as
     * the listener calls, run, then sleeping 25 ms: about 10 seconds of sleep before it gives up.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Checked once more because the loop also ends when the 400 tries run out.
        if (!done.getAsBoolean()) {
            throw new AssertionError("the library did not answer in time");
        }
    }

    @Test
    public void run() throws Exception {
        MetadataServer server = MetadataServer.start(0);
        server.put("/metadata", METADATA);
        serverUrl = server.url("/metadata");
        try {
            // setup() on Robolectric's controller takes the activity through create, start and
            // resume, so onCreate has run, and the library has started, when it returns.
            ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
            await(() -> told.contains("experiments processed"));

            Apptimize.queueEvent(StringEvent.createDefault().setName("purchase").setLabel("gold").create());
            activity.pause().stop(); // the app goes to the background: what the library keeps is uploaded
            // Waits for the first POST the server recorded, the upload started by going to the
            // background.
            await(() -> !server.posts().isEmpty());
            System.out.println("uploads recorded: " + server.posts().size() + ", the first: " + server.posts().get(0).text());

            // Taken before the hold so the printed differences count only the downloads made
            // afterwards.
            int downloads = server.gets().size();
            Apptimize.holdDownloads(true);
            Apptimize.resetMetadata(); // held: no download
            // Half a second gives any download time to reach the server before the count is
            // printed.
            Thread.sleep(500);
            System.out.println("metadata downloads while held: " + (server.gets().size() - downloads));
            Apptimize.holdDownloads(false);
            activity.restart().resume(); // back in the foreground: the start-over's download runs, whole
            // Passes once at least one GET has arrived since the count taken at the hold.
            await(() -> server.gets().size() > downloads);
            System.out.println("metadata downloads after the release: " + (server.gets().size() - downloads));
        } finally {
            // Runs whether or not a wait failed, so the server is stopped even when await throws.
            server.stop();
        }
    }
}
