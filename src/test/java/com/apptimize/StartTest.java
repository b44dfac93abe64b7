/*
 * Checks that Apptimize.setup builds the library's parts only once per app, falls back to
 * in-memory state when its database file cannot be opened, registers lifecycle callbacks so that
 * an activity's resume reaches app-state listeners, and joins the bus to the state sync's
 * callbacks.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start makes the library's parts and joins them. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void setupMakesJoinsAndRegistersTheParts() {
        Application app = RuntimeEnvironment.getApplication();
        Apptimize.setup(app, new ApptimizeOptions());
        StateSyncManager stateSync = Apptimize.stateSync;
        Apptimize.setup(app, new ApptimizeOptions()); // a second start for the same app does nothing
        // Identity shows the second setup built nothing new.
        assertSame(stateSync, Apptimize.stateSync);

        // the database refuses its (hidden) file name: that is reported (beside the system's facts) and the parts
        // keep their state in memory
        assertFalse(Apptimize.config.getSettings().isPersistent());
        assertTrue(Apptimize.store instanceof UnopenedStore);
        assertEquals(2, Apptimize.config.getErrorReporter().getReports().size());

        // the lifecycle callbacks are registered: an activity's resume reaches the app-state listeners
        final List<Activity> foreground = new ArrayList<>();
        Apptimize.appState.addListener(new AppStateListener() {
            public void onForeground(Activity activity) {
                foreground.add(activity);
            }

            public void onBackground() {
            }
        });
        // setup() resumes the activity, and idling the main looper runs anything the resume posted
        // before the count is checked.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, foreground.size());
        assertSame(activity, foreground.get(0));
        assertFalse(Apptimize.appState.isInBackground());
        // The bus is among the state sync's callbacks, so state changes reach the listeners it
        // holds.
        assertTrue(stateSync.callbacks.contains(Apptimize.bus));
    }
}
