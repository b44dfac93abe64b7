/*
 * Fetches the URL of its UrlRequestTask through the owner's fetcher, handing the response to a
 * FetchResponseHandler built from this task.
 */
package com.apptimize;

class UrlFetchTask extends Completion {

    final UrlRequestTask urlRequestTask;

    UrlFetchTask(UrlRequestTask urlRequestTask) {
        this.urlRequestTask = urlRequestTask;
    }

    @Override
    public void run() {
        urlRequestTask.urlFetcher.owner.fetcher.fetch(urlRequestTask.url, new FetchResponseHandler(this));
    }
}
