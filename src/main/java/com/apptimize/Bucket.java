/*
 * Holds one bucket's state: hit and error counters that start at zero, a fixed-size array of
 * queued entries, and the key and timestamp it was created with.
 */
package com.apptimize;

class Bucket {
    int hits;
    int errors;
    QueuedItem[] entries;
    String key;
    long timestamp;
    final Analytics analytics;

    Bucket(Analytics analytics, long timestamp, String key) {
        this.analytics = analytics;
        this.hits = 0;
        this.errors = 0;
        // The length is read from Analytics.entryCount once, at construction; every slot starts
        // null.
        this.entries = new QueuedItem[Analytics.entryCount];
        this.timestamp = timestamp;
        this.key = key;
    }

    @Override
    public String toString() {
        // The leading "" makes this string concatenation instead of adding the long and ints
        // together; timestamp 1000, hits 3, errors 0 gives "1000 3 0".
        return "" + timestamp + " " + hits + " " + errors;
    }
}
