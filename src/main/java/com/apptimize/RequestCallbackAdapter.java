/*
 * Turns connection callbacks into SyncManager actions by reaching through the wrapped
 * RequestCallback for its SyncManager and URL hash, without touching that callback's result
 * reference. A response is applied and then logged; the connected callback logs a warning and
 * finishes the request with false, while start and complete log at debug level and finish it with
 * true. Log text comes from a four-entry table filled once by the static initializer.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class RequestCallbackAdapter implements ConnectionCallback<JSONObject> {
    final RequestCallback handler;

    RequestCallbackAdapter(RequestCallback handler) {
        this.handler = handler;
    }

    @Override
    public void onResponse(JSONObject response, HttpURLConnection connection) {
        // Uses the wrapped handler's final urlsHash, so the adapter and its handler apply
        // responses under the same hash.
        this.handler.syncManager.applyResponse(response, connection, this.handler.urlsHash);
        Logger.info(SyncManager.TAG, strings[1]);
    }

    @Override
    public void onConnected(HttpURLConnection connection) {
        Logger.warn(SyncManager.TAG, strings[2]);
        // Passing false here, against true from onStart and onComplete, is the only difference in
        // how the request is finished.
        this.handler.syncManager.finishRequest(false);
    }

    @Override
    public void onStart() {
        Logger.debug(SyncManager.TAG, strings[3]);
        this.handler.syncManager.finishRequest(true);
    }

    @Override
    public void onComplete() {
        Logger.debug(SyncManager.TAG, strings[0]);
        this.handler.syncManager.finishRequest(true);
    }

    /**
     * Four log messages indexed by callback: 0 for complete, 1 for response, 2 for connected and 3
     * for start.
     */
    private static final String[] strings;

    // Decodes the string table.
    static {
        // Fills one slot per pass of the outer loop: step starts at -1, whose default case writes
        // slot 0 and moves to step 0; each later case writes the current slot and advances index
        // and step, until case 2 writes slot 3 and publishes the array.
        String[] table = new String[4];
        int index = 0;
        String encoded = "";
        int step = -1;
        outer:
        while (true) {
            int currentStep = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int mode;
            // A one-character string goes straight to decoding; a longer one first checks whether
            // position has already reached the end.
            if (length == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    int at = position;
                    while (true) {
                        // Each pass decodes one character in place by XOR with a key picked from a
                        // five-value cycle on its position, so characters five positions apart use
                        // the same key.
                        char c = chars[at];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 112;
                                break;
                            case 1:
                                key = 70;
                                break;
                            case 2:
                                key = 87;
                                break;
                            case 3:
                                key = 100;
                                break;
                            default:
                                key = 7;
                                break;
                        }
                        chars[at] = (char) (c ^ key);
                        position++;
                        if (length != 0) {
                            break;
                        }
                        at = length;
                    }
                    mode = 1;
                    continue;
                }
                if (length <= position) {
                    String value = new String(chars).intern();
                    switch (currentStep) {
                        case 0:
                            table[index] = value;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            table[index] = value;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            table[index] = value;
                            strings = table;
                            break outer;
                        default:
                            table[index] = value;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
    }
}
