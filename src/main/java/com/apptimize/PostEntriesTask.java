/*
 * Posts the given list of entries through the given HTTP connection by calling the event queue's
 * postEntries, after the queue's checkThread call; both arguments are fixed at construction.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class PostEntriesTask extends Completion {

    final EventQueue eventQueue;
    final List postedEntries;
    final HttpURLConnection httpURLConnection;

    PostEntriesTask(EventQueue eventQueue, List postedEntries, HttpURLConnection httpURLConnection) {
        this.eventQueue = eventQueue;
        this.postedEntries = postedEntries;
        this.httpURLConnection = httpURLConnection;
    }

    @Override
    public void run() {
        eventQueue.checkThread();
        eventQueue.postEntries(postedEntries, httpURLConnection);
    }
}
