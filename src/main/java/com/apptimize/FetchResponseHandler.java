/*
 * Adapter from FetchCallback to the callback stored on a UrlFetchTask's request; it adds no logic
 * of its own.
 */
package com.apptimize;

import java.util.Set;

/** Hands a fetch's outcome to the callback of the request it belongs to. */
class FetchResponseHandler implements FetchCallback {
    /**
     * The fetch this handler reports for.
     */
    final UrlFetchTask task;

    FetchResponseHandler(UrlFetchTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(String url, Set<String> names) {
        task.urlRequestTask.callback.onSuccess(url, names);
    }

    @Override
    public void onFailure(String url) {
        task.urlRequestTask.callback.onFailure(url);
    }
}
