/*
 * Holds a payload, key and timestamp bound to one Analytics instance; the Marker constructor
 * ignores its marker.
 */
package com.apptimize;

class QueuedItem {
    Payload payload;
    String key;
    long timestamp;

    final Analytics analytics;

    QueuedItem(Analytics analytics) {
        this.analytics = analytics;
    }

    QueuedItem(Analytics analytics, Marker marker) {
        this(analytics);
    }
}
