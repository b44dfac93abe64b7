/*
 * Receives start and stop signals, and receives each event as a JSON object.
 */
package com.apptimize;

import org.json.JSONObject;

public interface EventListener {
    void onStart();
    void onStop();
    void onEvent(JSONObject event);
}
