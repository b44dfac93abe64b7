/*
 * Handles the result of one of several URL fetches that share a countdown counter. Each success
 * stores the fetched URL and its set of test service URLs through the fetcher's owner. The
 * callback that brings the shared counter to zero triggers completion with the stored completion
 * task. A failure counts down, with a warning, only under the CONTINUE policy. Under any other
 * policy a failed fetch leaves the counter alone, so completion cannot be reached through that
 * fetch.
 */
package com.apptimize;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class UrlFetchCallback implements FetchCallback {
    /**
     * The warning logged for each failure that CONTINUE tolerates.
     */
    private static final String message = decode("");

    UrlFetchCallback(UrlFetcher fetcher, AtomicInteger fetchesRemaining, BaseTask completionCallback, FailurePolicy failurePolicy) {
        this.fetcher = fetcher;
        this.fetchesRemaining = fetchesRemaining;
        this.completionCallback = completionCallback;
        this.failurePolicy = failurePolicy;
    }

    @Override
    public void onSuccess(String actualURL, Set<String> testServiceURLs) {
        fetcher.owner.store(actualURL, testServiceURLs);
        // decrementAndGet is atomic, so with a counter of 3 only the callback that takes it from 1
        // to 0 completes, even when callbacks run on different threads.
        if (fetchesRemaining.decrementAndGet() == 0) {
            fetcher.owner.complete(completionCallback);
        }
    }

    @Override
    public void onFailure(String actualURL) {
        // Under any other policy a failed fetch neither logs nor counts down.
        if (failurePolicy == FailurePolicy.CONTINUE) {
            Logger.warn(LogTag.logTag, message);
            if (fetchesRemaining.decrementAndGet() == 0) {
                fetcher.owner.complete(completionCallback);
            }
        }
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 3;
                    break;
                case 1:
                    mask = 59;
                    break;
                case 2:
                    mask = 30;
                    break;
                case 3:
                    mask = 38;
                    break;
                default:
                    mask = 92;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    final UrlFetcher fetcher;
    final AtomicInteger fetchesRemaining;
    final BaseTask completionCallback;
    final FailurePolicy failurePolicy;
}
