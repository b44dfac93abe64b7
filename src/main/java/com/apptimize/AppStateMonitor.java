/*
 * Derives a foreground or background state for the app from a set of tracked activities and
 * notifies registered listeners when it changes. Adding the first activity moves the state to
 * FOREGROUND, and removing the last one moves it to PENDING_BACKGROUND and schedules a delayed
 * task. dispatchBackground completes the switch to BACKGROUND only if no activity resumed in the
 * meantime. The state and the activity set are guarded by this object's monitor, and listener
 * callbacks run after the lock is released.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppStateMonitor implements AppStateProvider
{
    private static final String[] STRINGS = {
        unmask(""),
        unmask("")
    };
    private static final String TAG = AppStateMonitor.class.getSimpleName();
    private final ExperimentCache guard;
    /**
     * Starts as BACKGROUND, so the first tracked activity fires onForeground.
     */
    private AppState state;
    private DelayedTask scheduler;
    /**
     * Backed by a WeakHashMap, so an activity that is never untracked can still be
     * garbage-collected and then drops out of the set.
     */
    private Set<Activity> activities;
    /**
     * Copy-on-write, so the dispatch loops can iterate without the lock while addListener runs
     * concurrently.
     */
    private List<ForwardingListener> listeners;

    // Strings are stored XOR-masked and unmasked when the class loads.
    private static String unmask(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public AppStateMonitor(LifecycleSource lifecycle, AppEnvironment environment, ExperimentCache guard)
    {
        this.listeners = new CopyOnWriteArrayList<ForwardingListener>();
        this.activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
        this.scheduler = environment.getTaskFactory().createTask(new BackgroundCheck(this));
        this.state = AppState.BACKGROUND;
        this.guard = guard;

        // With no lifecycle source, no observer is registered, and the state changes only through
        // direct calls to trackActivity and untrackActivity.
        if(lifecycle != null) {
            lifecycle.addObserver(new ActivityTracker(this));
        }
    }

    @Override
    public void addListener(AppStateListener listener)
    {
        listeners.add(new ForwardingListener(guard, listener));
    }

    @Override
    public synchronized boolean isInBackground() { return state == AppState.BACKGROUND; }

    final void dispatchBackground()
    {
        boolean dispatch = false;
        synchronized (this) {
            // Acts only on PENDING_BACKGROUND: if an activity resumed during the delay, the state
            // is already FOREGROUND and this call does nothing.
            if (state == AppState.PENDING_BACKGROUND) {
                state = AppState.BACKGROUND;
                dispatch = true;
            }
        }
        if (dispatch) {
            for (AppStateListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    private synchronized void scheduleBackgroundCheck()
    {
        // Prevents a second check from being scheduled while one is pending or after the app is
        // already in the background.
        if (state == AppState.PENDING_BACKGROUND || state == AppState.BACKGROUND) {
            Logger.unexpected(TAG, STRINGS[0]);
            return;
        }

        state = AppState.PENDING_BACKGROUND;
        scheduler.scheduleIn(600L);
    }

    private void dispatchResumed(Activity activity)
    {
        boolean dispatch = false;
        synchronized (this) {
            switch (state) {
                case FOREGROUND:
                    Logger.unexpected(TAG, STRINGS[1]);
                    break;
                // Resuming within the delay cancels the pending switch silently: listeners never
                // saw onBackground, so they get no onForeground either.
                case PENDING_BACKGROUND:
                    state = AppState.FOREGROUND;
                    break;
                case BACKGROUND:
                    state = AppState.FOREGROUND;
                    dispatch = true;
                    break;
            }
        }

        if (dispatch) {
            for (AppStateListener listener : listeners) {
                listener.onForeground(activity);
            }
        }
    }

    void trackActivity(Activity activity)
    {
        boolean dispatch = false;
        synchronized (this) {
            // Only a change from zero to one tracked activity dispatches; adding to a non-empty
            // set changes nothing.
            dispatch = activities.isEmpty();
            activities.add(activity);
        }
        if(dispatch) {
            dispatchResumed(activity);
        }
    }

    final void untrackActivity(Activity activity)
    {
        boolean dispatch = false;
        synchronized (this) {
            // Returning early for an activity that is not tracked means untracking twice cannot
            // schedule a second background check.
            if(! activities.contains(activity)) {
                return;
            }
            activities.remove(activity);
            dispatch = activities.isEmpty();
        }
        if (dispatch) {
            scheduleBackgroundCheck();
        }
    }
}
