/*
 * Receives the four connection callbacks for a JSON request and forwards each to the matching
 * SyncManager handler, passing the URL hash captured at construction to handleResponse. Every
 * callback first opens a handling section on the SyncManager, records its stage in the shared
 * AtomicReference, where anyone holding the same reference can read the last stage reached, runs
 * the handler and then calls endResultHandling.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

class RequestCallback implements ConnectionCallback<JSONObject> {
    final SyncManager syncManager;
    final AtomicReference<SyncResult> result;
    final String urlsHash;

    RequestCallback(SyncManager syncManager, AtomicReference<SyncResult> result, String urlsHash) {
        this.syncManager = syncManager;
        this.result = result;
        this.urlsHash = urlsHash;
    }

    @Override
    public void onResponse(JSONObject response, HttpURLConnection connection) {
        this.syncManager.beginResultHandling();
        // Set before handleResponse runs, so the reference already reads SUCCESS while the
        // response is still being handled.
        this.result.set(SyncResult.SUCCESS);
        this.syncManager.handleResponse(response, connection, this.urlsHash);
        this.syncManager.endResultHandling();
    }

    @Override
    public void onConnected(HttpURLConnection connection) {
        this.syncManager.beginErrorHandling();
        this.result.set(SyncResult.CONNECTED);
        this.syncManager.handleConnected(connection);
        this.syncManager.endResultHandling();
    }

    @Override
    public void onStart() {
        this.syncManager.beginResultHandling();
        this.result.set(SyncResult.STARTED);
        this.syncManager.handleStart();
        this.syncManager.endResultHandling();
    }

    @Override
    public void onComplete() {
        this.syncManager.beginResultHandling();
        this.result.set(SyncResult.COMPLETED);
        this.syncManager.handleComplete();
        this.syncManager.endResultHandling();
    }
}
