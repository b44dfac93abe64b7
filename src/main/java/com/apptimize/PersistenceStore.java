/*
 * Static file helpers over one private app directory. load reads a named file and then deletes it,
 * so each stored response is used once; loadLatest picks the newest file carrying a prefix by
 * modification time and leaves it in place. Both read through read, which returns the file's text
 * with its modification date, or null when the file is absent or can't be read, after logging and
 * reporting the error.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

/** Responses kept in files of the library's own directory; loading one by name uses it up. */
class PersistenceStore {
    static final String TAG = PersistenceStore.class.getSimpleName();

    static File getDirectory(Context context) {
        // MODE_PRIVATE limits the directory to this app; getDir creates it if needed.
        return context.getDir("", Context.MODE_PRIVATE);
    }

    static File getFile(Context context, String name) {
        return new File(getDirectory(context), name);
    }

    /** Reads the named file and deletes it; null when there is none. */
    static StoredResponse load(Context context, ClientConfig config, String name) {
        File file = getFile(context, name);
        StoredResponse response = read(file, config);
        // The file is deleted whether or not the read succeeded, so an unreadable file is not
        // tried again.
        if (file.isFile()) {
            file.delete();
        }
        return response;
    }

    /** Reads the newest file whose name starts with the prefix, and keeps it; null when there is none. */
    static StoredResponse loadLatest(Context context, ClientConfig config, String prefix) {
        File latest = null;
        File[] files = getDirectory(context).listFiles();
        // listFiles returns null on an I/O error, which is treated as an empty directory.
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile() && file.getName().startsWith(prefix)
                    && (latest == null || file.lastModified() > latest.lastModified())) {
                latest = file;
            }
        }
        return latest == null ? null : read(latest, config);
    }

    private static StoredResponse read(File file, ClientConfig config) {
        if (!file.isFile()) {
            return null;
        }
        try {
            return new StoredResponse(new Date(file.lastModified()), UrlFetcher.readText(new FileInputStream(file)));
        } catch (IOException e) {
            Logger.warn(TAG, "", e);
            // Besides the log, the failure is reported at ERROR priority.
            config.getErrorReporter().report(TaskPriority.ERROR, e);
            return null;
        }
    }
}
