/*
 * Callback contract for an HTTP connection, with start, connected, typed-response and completion
 * events.
 */
package com.apptimize;

import java.net.HttpURLConnection;

public interface ConnectionCallback<T> {
    public void onStart();

    public void onConnected(HttpURLConnection connection);

    public void onComplete();

    public void onResponse(T object, HttpURLConnection connection);
}
