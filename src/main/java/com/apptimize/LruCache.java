package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An access-ordered map of buckets keyed by id, because the third constructor argument is true.
 * After each insert the least recently used bucket is dropped, but only when size exceeds
 * Analytics.maxEntries and that bucket has zero hits.
 */
class LruCache extends LinkedHashMap<Long, Bucket> {
    final Analytics analytics;

    LruCache(Analytics analytics) {
        super(50, 0.5F, true);
        this.analytics = analytics;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Long, Bucket> eldest) {
        return size() > Analytics.maxEntries && eldest.getValue().hits == 0;
    }
}
