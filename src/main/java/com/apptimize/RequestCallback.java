package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

class RequestCallback implements ConnectionCallback<JSONObject> {
    final SyncManager syncManager;
    final AtomicReference<SyncResult> success;
    final String urlsHash;

    RequestCallback(SyncManager syncManager, AtomicReference<SyncResult> success, String urlsHash) {
        this.syncManager = syncManager;
        this.success = success;
        this.urlsHash = urlsHash;
    }

    @Override
    public void onResponse(JSONObject response, HttpURLConnection connection) {
        this.syncManager.beginResultHandling();
        this.success.set(SyncResult.SUCCESS);
        this.syncManager.handleResponse(response, connection, this.urlsHash);
        this.syncManager.endResultHandling();
    }

    @Override
    public void onConnected(HttpURLConnection connection) {
        this.syncManager.beginErrorHandling();
        this.success.set(SyncResult.CONNECTED);
        this.syncManager.handleConnected(connection);
        this.syncManager.endResultHandling();
    }

    @Override
    public void onStart() {
        this.syncManager.beginResultHandling();
        this.success.set(SyncResult.STARTED);
        this.syncManager.handleStart();
        this.syncManager.endResultHandling();
    }

    @Override
    public void onComplete() {
        this.syncManager.beginResultHandling();
        this.success.set(SyncResult.COMPLETED);
        this.syncManager.handleComplete();
        this.syncManager.endResultHandling();
    }
}
