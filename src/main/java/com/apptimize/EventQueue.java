/*
 * Buffers events in memory and mirrors every addition and removal in the database; the constructor
 * reloads the stored list, so events not yet uploaded survive a restart. add runs on the caller's
 * thread. flush, the user id, the whitelist and close instead post tasks to a dedicated looper
 * thread, where upload copies the buffer and posts it over HTTP. Entries leave the buffer only
 * after a 2xx response or when the whitelist excludes them. statistics is guarded by its own
 * monitor, separate from lock.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the analytics events until they are uploaded to the results server, stores them, and counts them per type
 * in its statistics. Its tasks run one after the other on a looper thread of its own.
 */
class EventQueue implements Worker {
    static final String TAG = EventQueue.class.getSimpleName();

    final ClientConfig config;
    /** Values held back while the library is disabled, stored once it is enabled. */
    final Map<String, String> pendingValues = new HashMap<>();
    /** Per event type: how many events were kept, how many of them could not be stored, and the latest ones. */
    final LruCache statistics = new LruCache(new Analytics());
    private final StoreHandle store;
    private final Object lock = new Object();
    /**
     * Guarded by lock; holds the JSON of every kept event that the server has not yet accepted.
     */
    private final List<JSONObject> entries = new ArrayList<>();
    private final Handler handler;
    /**
     * Null means every event name is kept.
     */
    private Set<?> whitelist;
    /**
     * Once true, add drops every new event before storing or counting it.
     */
    volatile boolean closed;
    private String userId;

    EventQueue(ClientConfig config, StoreHandle store) {
        this.config = config;
        this.store = store;
        LooperThread thread = new LooperThread(this);
        // A daemon thread, so the queue's thread does not keep the process's JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        this.handler = new Handler(thread.getLooper());
        try {
            // A RuntimeException from the store is logged and the queue starts without the stored
            // events, instead of failing construction.
            StoreSession session = store.getDatabase().getTransaction();
            try {
                entries.addAll(session.getJsonList());
                // markSuccessful comes before end to commit the read; end runs in finally even
                // when reading throws.
                session.markSuccessful();
            } finally {
                session.end();
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "", e);
        }
    }

    /** Keeps the event for the next upload (unless a whitelist leaves its name out), stores and counts it. */
    void add(BaseEvent event) throws JSONException {
        // Serialized before taking the lock, so a JSONException leaves the buffer, the store and
        // the statistics unchanged.
        JSONObject json = event.toJson();
        synchronized (lock) {
            // A dropped event is neither stored nor counted in statistics.
            if (closed || (whitelist != null && !whitelist.contains(event.name))) {
                return;
            }
            entries.add(json);
        }
        // Written after the in-memory add and outside lock; a failed write leaves the event in
        // memory and counts it as an error below.
        boolean stored = write(Collections.singletonList(event), null, null);
        synchronized (statistics) {
            // Buckets are keyed by the type's ordinal; the first event of a type creates that
            // bucket, stamped with the event's time.
            long type = event.type.ordinal();
            Bucket bucket = statistics.get(type);
            if (bucket == null) {
                bucket = new Bucket(statistics.analytics, event.time, event.type.getLabel());
                statistics.put(type, bucket);
            }
            QueuedItem item = new QueuedItem(statistics.analytics);
            item.key = event.name;
            item.timestamp = event.time;
            // entries works as a ring: with length 10, the 12th event (hits 11) overwrites slot 1,
            // so only the latest length items remain.
            bucket.entries[bucket.hits % bucket.entries.length] = item;
            bucket.hits++;
            if (!stored) {
                bucket.errors++;
            }
        }
    }

    void setUserId(String userId) {
        post(new SetUserIdTask(this, userId));
    }

    void setWhitelist(Set<?> names) {
        post(new WhitelistApplyTask(this, names));
    }

    @Override
    public void flush() {
        post(new UploadTask(this));
    }

    /** Takes no more events, uploads what it keeps, and stops its thread. */
    void close() {
        // The latch is released only after the flag, upload and release tasks have run in order on
        // the queue's thread, so close must not be called from that thread.
        CountDownLatch done = new CountDownLatch(1);
        post(new FlagSetTask(this));
        post(new UploadTask(this));
        post(new LatchReleaseTask(this, done));
        try {
            done.await();
        } catch (InterruptedException e) {
            Logger.error(TAG, "", e);
        }
        // quitSafely still delivers messages that are already due before the looper stops.
        handler.getLooper().quitSafely();
    }

    private void post(final Completion task) {
        handler.post(() -> TaskRunner.run(TAG, task));
    }

    /** Its tasks run on its own thread (checked in strict mode). */
    void checkThread() {
        if (BehaviourFlags.strictMode && Looper.myLooper() != handler.getLooper()) {
            throw new IllegalStateException("");
        }
    }

    Object getLock() {
        return lock;
    }

    void upload() {
        List<JSONObject> batch;
        synchronized (lock) {
            // An empty buffer means no connection is opened at all.
            if (entries.isEmpty()) {
                return;
            }
            // A copy, so events added during the upload are not in this batch and stay for the
            // next one.
            batch = new ArrayList<>(entries);
        }
        try {
            URL url = new URL(config.getSettings().getServerUrl());
            // A malformed URL or a failure to open the connection is logged, and the batch stays
            // buffered.
            TaskRunner.run(TAG, new PostEntriesTask(this, batch, (HttpURLConnection) url.openConnection()));
        } catch (IOException e) {
            Logger.error(TAG, "", e);
        }
    }

    /** Posts the entries (with the user id) on the connection; once the server took them they are dropped. */
    void postEntries(List posted, HttpURLConnection connection) {
        try {
            JSONObject body = new JSONObject();
            // The user id is sent only when one has been set through storeUserId.
            if (userId != null) {
                body.put("", userId);
            }
            body.put("", new JSONArray(posted));
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(Checks.encode(body.toString()));
            }
            int code = connection.getResponseCode();
            // Any status outside 200..299 keeps the entries for a later upload; for example, 304
            // and 500 both count as failure.
            if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                Logger.warn(TAG, "" + code);
                return;
            }
            synchronized (lock) {
                // JSONObject does not override equals, so removeAll takes out only the exact
                // objects in the batch; events added since the copy stay.
                entries.removeAll(posted);
            }
            // Removed from the store only after the status check has passed.
            write(null, posted, null);
        } catch (IOException | JSONException e) {
            Logger.error(TAG, "", e);
        } finally {
            // disconnect runs on every path: success, a bad status, or an exception.
            connection.disconnect();
        }
    }

    /** Keeps only the events whose name is in the whitelist, from now on and of those kept. */
    void applyWhitelist(Set<?> names) {
        // Dropped entries are collected under the lock and deleted from the store only after the
        // lock is released.
        List<JSONObject> dropped = new ArrayList<>();
        synchronized (lock) {
            whitelist = names;
            for (Iterator<JSONObject> i = entries.iterator(); i.hasNext(); ) {
                JSONObject entry = i.next();
                // names must be non-null, since contains is called on it for every entry.
                if (!names.contains(BaseEvent.readName(entry))) {
                    dropped.add(entry);
                    i.remove();
                }
            }
        }
        // No write happens when nothing was dropped.
        if (!dropped.isEmpty()) {
            write(null, dropped, null);
        }
    }

    static void flushPending(EventQueue queue) {
        if (!queue.pendingValues.isEmpty()) {
            // The pending values are copied, so the write gets a map of its own.
            queue.write(null, null, new HashMap<>(queue.pendingValues));
            queue.pendingValues.clear();
        }
    }

    static void storeUserId(EventQueue queue, String userId) {
        // Sets the id that later uploads send, and also stores it as a key value.
        queue.userId = userId;
        queue.write(null, null, Collections.singletonMap("", userId));
    }

    // One write transaction; false if the store failed.
    private boolean write(List<BaseEvent> added, List<JSONObject> removed, Map<String, String> values) {
        // Any of the three parts may be null and is then skipped; all given parts share one
        // transaction, committed only when markSuccessful is reached.
        try {
            WriteTransaction transaction = store.getDatabase().getWriteTransaction();
            try {
                if (added != null) {
                    transaction.saveJsonEntries(added);
                }
                if (removed != null) {
                    transaction.deleteEntries(removed);
                }
                if (values != null) {
                    for (Map.Entry<String, String> value : values.entrySet()) {
                        transaction.saveKeyValue(value.getKey(), value.getValue());
                    }
                }
                transaction.markSuccessful();
            } finally {
                transaction.end();
            }
            return true;
        } catch (RuntimeException e) {
            Logger.error(TAG, "", e);
            return false;
        }
    }
}
