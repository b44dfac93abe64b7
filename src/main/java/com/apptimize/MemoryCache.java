/*
 * Holds downloaded bytes by URI for the image loader. Every method synchronizes on the cache, so
 * put, get and remove from other threads cannot interleave with flush.
 */
package com.apptimize;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/** Image data received but not yet made a drawable; flushed into the cache directory when a load is done. */
class MemoryCache {
    final ImageLoader owner;
    private final Map<URI, byte[]> held = new HashMap<URI, byte[]>();

    MemoryCache(ImageLoader owner) {
        this.owner = owner;
    }

    synchronized void put(URI uri, byte[] data) {
        held.put(uri, data);
    }

    synchronized byte[] get(URI uri) {
        return held.get(uri);
    }

    synchronized void remove(URI uri) {
        held.remove(uri);
    }

    /** Writes the held data to the cache directory, then has the directory drop the files no longer named. */
    synchronized void flush() {
        // flush moves all held data into the owner's downloader directory.
        CacheDirectory directory = owner.downloader;
        for (Map.Entry<URI, byte[]> entry : held.entrySet()) {
            directory.write(entry.getKey(), entry.getValue());
        }
        // The map is cleared before the refresh is posted, so data put after this point waits for
        // the next flush.
        held.clear();
        // The refresh runs later on the directory's executor rather than on the calling thread.
        TaskRunner.post(directory.executor, new RefreshTask(directory));
    }
}
