/*
 * Fetches the metadata JSON over HTTP, conditionally on the Last-Modified time of the previous
 * download of the same URL, and routes the outcome through a RequestCallback and its
 * RequestCallbackAdapter back into the handleX methods here. On a 200 response, applyResponse
 * parses the metadata, collects the cohort names its rules use and starts CohortSync's fetcher,
 * which hands the metadata to a MetadataApplyTask. finishRequest records success, clears the
 * diagnostics cache and tells the event bus the download ended. The tracking-point map is shared
 * across threads under this object's monitor, and the result lock is shared by the begin and end
 * handling calls.
 */
package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the metadata from the server (the settings' server URL) and hands it, once the cohorts its rules name
 * are fetched, to the enrollment job; a session's opening refreshes it. A request ends in one of the callbacks:
 * onResponse (the metadata), onConnected (an error: the server's status, or no answer), onComplete (not modified
 * since the last download), onStart (not started: no server URL, or the network monitor holds downloads).
 */
class SyncManager {
    static final String TAG = SyncManager.class.getSimpleName();
    /** The downloads run one after the other here. */
    static final ExecutorService taskQueue = Executors.newSingleThreadExecutor();

    /** Last-Modified time of the metadata last downloaded, by the hash of its URL; cleared, the next download is whole. */
    final Map<Object, Object> lastModifiedByUrl = new ConcurrentHashMap<Object, Object>();

    private final ClientConfig config;
    private final NetworkMonitor monitor;
    private final ExperimentCache diagnostics;
    private final ActivityEventBus bus;
    final CohortSync cohorts;
    private final RuleContext context;
    private final ReentrantLock resultLock = new ReentrantLock();
    private final Map<TrackingPointType, Boolean> trackingPoints = new EnumMap<TrackingPointType, Boolean>(TrackingPointType.class);
    private RequestCallbackAdapter followUp;
    /**
     * Starts true, so checkSession reports success before any download has finished.
     */
    private volatile boolean lastSucceeded = true;

    SyncManager(ClientConfig config, NetworkMonitor monitor, ExperimentCache diagnostics, ActivityEventBus bus,
                CohortSync cohorts, RuleContext context) {
        this.config = config;
        this.monitor = monitor;
        this.diagnostics = diagnostics;
        this.bus = bus;
        this.cohorts = cohorts;
        this.context = context;
    }

    /** Downloads the metadata soon, on the queue. */
    void scheduleUpdate() {
        // DispatchTask is run at once on the calling thread; any hand-off to another thread
        // happens inside it.
        new DispatchTask(this).run();
    }

    /** The client was found enabled at the start: the first download. */
    void onEnabled() {
        scheduleUpdate();
    }

    /** Starts over: forgets what was downloaded and downloads the metadata whole. */
    void reset() {
        TaskRunner.run(TAG, new ResetStateTask(this));
    }

    /**
     * Each call builds a fresh RequestCallback and replaces followUp, so the handleX methods
     * forward to the adapter of the latest request. String.valueOf turns a null URL into "null"
     * before hashing, so the key is never null.
     */
    void download() {
        String url = config.getSettings().getServerUrl();
        String urlsHash = Integer.toHexString(String.valueOf(url).hashCode());
        RequestCallback request = new RequestCallback(this, new AtomicReference<SyncResult>(), urlsHash);
        followUp = new RequestCallbackAdapter(request);
        // When the URL is missing or the monitor reports offline, only onStart fires and the bus
        // gets no download events.
        if (!canDownload()) {
            request.onStart();
            return;
        }
        // The start is announced before connecting; finishRequest later sends onDownload(false,
        // success).
        bus.onDownload(true, false);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            Object since = lastModifiedByUrl.get(urlsHash);
            if (since != null) {
                // The cast holds because handleResponse stores longs. A stored 0, from a response
                // that had no Last-Modified header, sets If-Modified-Since to 0, which
                // HttpURLConnection treats as no condition.
                connection.setIfModifiedSince((Long) since);
            }
            // getResponseCode performs the request; a 304 means nothing changed since the stored
            // time.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                request.onComplete();
            } else if (status == HttpURLConnection.HTTP_OK) {
                // The whole body is read and parsed here. A parse failure lands in the catch and
                // is reported like a failed connection.
                request.onResponse(new JSONObject(UrlFetcher.readText(connection.getInputStream())), connection);
            } else {
                request.onConnected(connection);
            }
        } catch (IOException | JSONException e) {
            // A malformed URL, an I/O failure or a bad body all end in onConnected; the connection
            // is still null if it was never opened.
            Logger.warn(TAG, "", e);
            request.onConnected(connection);
        } finally {
            // The connection is closed only after the callback has returned, so anything the
            // callback reads from the connection must be read synchronously.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Whether a download asked for now runs: a server URL is set and the network monitor doesn't hold it. */
    boolean canDownload() {
        return config.getSettings().getServerUrl() != null && !monitor.isOffline();
    }

    /**
     * Both begin methods take the same reentrant lock. Each must be paired with endResultHandling
     * on the same thread, or unlock throws IllegalMonitorStateException.
     */
    void beginResultHandling() {
        resultLock.lock();
    }

    void beginErrorHandling() {
        resultLock.lock();
    }

    void endResultHandling() {
        resultLock.unlock();
    }

    void handleResponse(JSONObject response, HttpURLConnection connection, String urlsHash) {
        // Last-Modified is stored before forwarding, so the next download of this URL is
        // conditional. getLastModified gives 0 when the header is absent.
        lastModifiedByUrl.put(urlsHash, connection.getLastModified());
        followUp.onResponse(response, connection);
    }

    void handleConnected(HttpURLConnection connection) {
        followUp.onConnected(connection);
    }

    void handleStart() {
        followUp.onStart();
    }

    void handleComplete() {
        followUp.onComplete();
    }

    /**
     * Fetches the cohorts the metadata's rules name, then hands the metadata to the enrollment job. While it is
     * read, the metadata stands in the diagnostics' cache file, which the end of the request clears: a start that
     * still finds it registers this device and reports what it held.
     */
    void applyResponse(JSONObject response, HttpURLConnection connection, String urlsHash) {
        try {
            // The diagnostics are updated first, so isAllowed reflects this response. The raw JSON
            // is written to the cache before parsing, and finishRequest clears it on both success
            // and failure.
            diagnostics.updateFromJson(response);
            if (diagnostics.isAllowed()) {
                diagnostics.writeCache(response.toString());
            }
            diagnostics.log(config.getSettings().getLogLevel(), TAG, diagnostics.getConfigPath(config.getContext()));
            MetadataTree metadata = MetadataTree.fromJson(response, config);
            ResourceCollector collector = new ResourceCollector(context);
            // Walking the rules with a PipelineBuilder fills the collector with the cohort names
            // to fetch before the apply task is created.
            metadata.matches(new PipelineBuilder(collector));
            MetadataApplyTask apply = new MetadataApplyTask(bus, metadata, urlsHash,
                    String.valueOf(connection.getLastModified()), isTracking(TrackingPointType.MetadataRefresh));
            // CONTINUE is passed as the failure policy of the cohort fetch. Success is recorded as
            // soon as fetchAll returns.
            cohorts.fetcher.fetchAll(collector.getNames(), apply, FailurePolicy.CONTINUE);
            finishRequest(true);
        } catch (JSONException e) {
            Logger.error(TAG, "", e);
            finishRequest(false);
        }
    }

    /**
     * Always clears the diagnostics cache, so a cache still present at the next start means this
     * step was not reached.
     */
    void finishRequest(boolean success) {
        lastSucceeded = success;
        diagnostics.clearCache();
        bus.onDownload(false, success);
    }

    /** Whether the last download went well, so that what it left can be kept. */
    boolean checkSession() {
        return lastSucceeded;
    }

    void resetSession() {
        lastModifiedByUrl.clear();
    }

    /**
     * Synchronized on this instance, the same monitor onSessionOpened locks explicitly and
     * isTracking uses. If a type is repeated among the arguments, the later value wins.
     */
    synchronized void setTrackingPoints(TrackingPointType first, boolean firstOn, TrackingPointType second,
                                        boolean secondOn, TrackingPointType third, boolean thirdOn) {
        trackingPoints.put(first, firstOn);
        trackingPoints.put(second, secondOn);
        trackingPoints.put(third, thirdOn);
    }

    static void onSessionOpened(SyncManager manager, TrackingPointType first, boolean firstOn,
                                TrackingPointType second, boolean secondOn) {
        synchronized (manager) {
            manager.trackingPoints.put(first, firstOn);
            manager.trackingPoints.put(second, secondOn);
        }
    }

    synchronized boolean isTracking(TrackingPointType point) {
        // A point never set reads as false, because a null lookup does not equal TRUE.
        return Boolean.TRUE.equals(trackingPoints.get(point));
    }
}
