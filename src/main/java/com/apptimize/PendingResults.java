/*
 * Synchronized ordered set of image URIs: reset clears it, add ignores duplicates, and getUris
 * returns a copy.
 */
package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The image URIs that the config values being resolved name, each once, in order. */
class PendingResults {
    /**
     * LinkedHashSet keeps first-insertion order and drops repeated URIs.
     */
    private final Set<URI> uris = new LinkedHashSet<URI>();

    synchronized void reset() {
        uris.clear();
    }

    synchronized void add(URI uri) {
        uris.add(uri);
    }

    synchronized List<URI> getUris() {
        // The copy is taken under the lock, so callers can iterate it while other threads add.
        return new ArrayList<URI>(uris);
    }
}
