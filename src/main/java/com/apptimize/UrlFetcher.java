/*
 * Downloads name lists for a CohortSync owner. fetchAll gives each URL its own request task and
 * callback, all sharing one countdown of the URLs still open, the completion and the failure
 * policy. fetch does one blocking HTTP GET, parses the body as a JSON array of strings into a set,
 * and reports it to a FetchResponseHandler.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

/** Fetches lists of names (a JSON array of strings at each URL) for its owner, one request task per URL. */
class UrlFetcher {
    static final String TAG = UrlFetcher.class.getSimpleName();

    final CohortSync owner;

    UrlFetcher(CohortSync owner) {
        this.owner = owner;
    }

    /** Fetches every URL; the completion runs once all have answered, a failure counting only under CONTINUE. */
    void fetchAll(Collection<String> urls, BaseTask completion, FailurePolicy policy) {
        // With no URLs no callback would ever count down, so the completion is handed to the owner
        // at once.
        if (urls.isEmpty()) {
            owner.complete(completion);
            return;
        }
        // One counter shared by every callback of this batch, starting at the URL count; three
        // URLs start it at 3.
        AtomicInteger remaining = new AtomicInteger(urls.size());
        for (String url : urls) {
            // The task's run is called here, not queued, so the tasks start in the collection's
            // order.
            new UrlRequestTask(this, url, new UrlFetchCallback(this, remaining, completion, policy)).run();
        }
    }

    /** Fetches one URL now, on the calling thread, and tells the handler. */
    void fetch(String url, FetchResponseHandler handler) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status but 200 is a failure, and the body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.warn(TAG, "" + connection.getResponseCode());
                handler.onFailure(url);
                return;
            }
            JSONArray array = new JSONArray(readText(connection.getInputStream()));
            // A set drops repeats, so ["a","a","b"] yields two names.
            Set<String> names = new HashSet<String>();
            for (int i = 0; i < array.length(); i++) {
                names.add(array.getString(i));
            }
            handler.onSuccess(url, names);
        } catch (IOException | JSONException e) {
            Logger.warn(TAG, "", e);
            handler.onFailure(url);
        } finally {
            // Runs on every path, including the early return for a bad status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the whole stream in 4096-byte chunks and decodes UTF-8 once at the end, so a character
     * split across two chunks is still decoded whole; the stream is closed even when a read fails.
     */
    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
