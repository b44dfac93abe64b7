/*
 * Deletes cached files that are no longer needed. It maps the required URIs to file names through
 * the owning cache directory, then walks the directory listing and deletes files whose names are
 * not among them. Disk writes are permitted on the current thread during that walk.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class CacheCleanupTask extends Completion {
    final Set neededUris;
    final CacheDirectory owner;

    CacheCleanupTask(CacheDirectory cacheDirectory, Set neededUris) {
        this.owner = cacheDirectory;
        this.neededUris = neededUris;
    }

    @Override
    public void run() {
        int flag = ImageLoader.flag;
        // Names, not URIs, are compared because the listing only gives file names. With an empty
        // URI set nothing matches, so listed files are deleted.
        Set neededNames = new HashSet();
        for (URI uri : (Set<URI>) this.neededUris) {
            neededNames.add(this.owner.fileNameFor(uri));
            if (flag != 0) {
                break;
            }
        }
        // The previous StrictMode policy is restored in finally, so a failing listing or delete
        // still leaves the thread's policy as it was.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            for (File file : CacheDirectory.directoryOf(this.owner.context).listFiles()) {
                if (!neededNames.contains(file.getName())) {
                    file.delete();
                }
                if (flag != 0) {
                    return;
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
