/*
 * Keeps cohort members by URL in an immutable map that is swapped whole on each store, so readers
 * never lock. The constructor registers a CohortSyncTask with the settings store and then loads
 * the saved data. complete schedules a save and posts the batch's completion task.
 */
package com.apptimize;

import android.os.Handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The cohorts the rules name: each cohort URL's list of members, fetched in the background and kept in a
 * SettingsStore (through CohortSyncTask), which hands back the saved ones at once.
 */
class CohortSync {
    static final String TAG = CohortSync.class.getSimpleName();
    /** Where the fetches run. */
    static final Object taskQueue = SchedulerHolder.executor;

    /**
     * Replaced, never changed in place: store copies the map, adds to it and wraps it, and
     * volatile publishes the new map to readers on other threads.
     */
    volatile Map<String, Set<String>> cohorts = Collections.emptyMap();
    final UrlFetcher fetcher = new UrlFetcher(this);
    /** Completes a batch of fetches. */
    private final SettingsStore store;

    CohortSync(SettingsStore store) {
        this.store = store;
        // Registration comes before load, so the task is in place when the saved cohorts are read.
        store.register(SettingsStore.objectSetting, new CohortSyncTask(this));
        store.load();
    }

    /**
     * synchronized, so two concurrent stores cannot each copy the same old map and lose one entry.
     */
    synchronized void store(String url, Set<String> members) {
        Map<String, Set<String>> next = new HashMap<String, Set<String>>(cohorts);
        // The member set is wrapped, not copied, so later changes through the caller's reference
        // still show through.
        next.put(url, Collections.unmodifiableSet(members));
        cohorts = Collections.unmodifiableMap(next);
    }

    /** A batch is done: saves the cohorts soon and runs the completion on the main thread. */
    void complete(BaseTask completion) {
        store.saveSoon();
        if (completion != null) {
            TaskRunner.post((Handler) null, completion);
        }
    }
}
