/*
 * Loads images by URI for a BitmapCacheWrapper, trying bytes held in memory first, then a file in
 * the app's cache folder, then the network, and decodes them on the given executor. Files are
 * named by the URI's hash code. Every URI looked up is recorded, so refresh can keep those files
 * while a cleanup task removes the rest. Bytes from memory or the network are written to disk
 * before decoding, so a later run finds them as files.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * The images of changes on disk, one file each in a folder of the app's cache. Loads an image from the data
 * held in memory, from its file, or (unless the network monitor holds downloads) from its URL; on refresh it
 * removes the files of the images no longer named.
 */
class CacheDirectory {
    static final String tag = CacheDirectory.class.getSimpleName();
    final Context context;
    final ExecutorService executor;
    private final BitmapCacheWrapper wrapper;
    private final NetworkMonitor monitor;
    private final MemoryCache memCache;
    /**
     * URIs whose files were looked up in this run; guarded by this object's lock, since executor
     * threads and refresh both use it.
     */
    private final Set<URI> named = new HashSet<URI>();

    CacheDirectory(BitmapCacheWrapper wrapper, Context context, ExecutorService executor, NetworkMonitor monitor,
                   MemoryCache memCache) {
        this.wrapper = wrapper;
        // The application context is kept, so the cache never holds on to an activity the caller
        // passed.
        this.context = context.getApplicationContext();
        this.executor = executor;
        this.monitor = monitor;
        this.memCache = memCache;
    }

    static File directoryOf(Context context) {
        // mkdirs runs on every lookup, so a folder removed while the app runs is recreated; its
        // result is ignored.
        File directory = new File(context.getCacheDir(), tag);
        directory.mkdirs();
        return directory;
    }

    String fileNameFor(URI uri) {
        // The name is the hash code in unsigned lowercase hex, so a hash of 255 gives ff and a
        // hash of -1 gives ffffffff.
        return Integer.toHexString(uri.hashCode());
    }

    private File fileFor(URI uri) {
        synchronized (this) {
            // Recording the URI here adds every file lookup, loadCached included, to the set that
            // refresh keeps.
            named.add(uri);
        }
        return new File(directoryOf(context), fileNameFor(uri));
    }

    /** Loads the image in the background and hands it to the wrapper for the given generation of requests. */
    void download(final URI uri, final int generation) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = memCache.get(uri);
                    File file = fileFor(uri);
                    // With no bytes in memory, an existing file is read and is not rewritten;
                    // otherwise the memory bytes, or failing those the network bytes, are saved to
                    // the file first.
                    if (data == null && file.exists()) {
                        data = read(new FileInputStream(file));
                    } else {
                        if (data == null) {
                            // While offline the request ends with a warning, and the wrapper gets
                            // nothing for this generation.
                            if (monitor.isOffline()) {
                                Logger.warn(tag, "" + uri);
                                return;
                            }
                            data = read(uri.toURL().openStream());
                        }
                        write(uri, data);
                    }
                    // decodeByteArray returns null for bytes that are not a supported image; that
                    // case is logged and nothing is cached.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap == null) {
                        Logger.error(tag, "" + uri);
                        return;
                    }
                    wrapper.cacheBitmap(uri, bitmap, generation);
                } catch (IOException | IllegalArgumentException e) {
                    // Read failures, network failures and a URI that cannot become a URL all end
                    // the task with a log entry and no retry.
                    Logger.error(tag, "" + uri, e);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and reads only the file; decodeFile returns null for a file that
     * is not a readable image.
     */
    Bitmap loadCached(URI uri) {
        File file = fileFor(uri);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    void write(URI uri, byte[] data) {
        // A failed write is only logged, and download still goes on to decode the bytes it has.
        try (FileOutputStream out = new FileOutputStream(fileFor(uri))) {
            out.write(data);
        } catch (IOException e) {
            Logger.error(tag, "" + uri, e);
        }
    }

    /** Removes the files of the images neither used in this run nor named by the config resolved last. */
    void refresh() {
        // The kept set is the loader's pending-result URIs plus the recorded ones; the copy is
        // made under the lock so a concurrent download cannot change it mid-copy.
        Set<URI> keep = new HashSet<URI>(wrapper.loader.pendingResults.getUris());
        synchronized (this) {
            keep.addAll(named);
        }
        // The cleanup task gets this snapshot, so URIs recorded after this point are not in it.
        TaskRunner.run(tag, new CacheCleanupTask(this, keep));
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8192-byte chunks until end of stream; the finally closes the stream even
            // when a read throws.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
