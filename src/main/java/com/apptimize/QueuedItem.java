package com.apptimize;

class QueuedItem {
    Payload payload;
    String key;
    long timestamp;

    final Analytics analytics;

    private QueuedItem(Analytics analytics) {
        this.analytics = analytics;
    }

    QueuedItem(Analytics analytics, AccessMarker marker) {
        this(analytics);
    }
}
