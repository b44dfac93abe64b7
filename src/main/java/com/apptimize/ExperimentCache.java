/*
 * Holds per-process SDK state that the constructor builds in a fixed order: it resolves the
 * process name, loads a stored and a latest response through PersistenceStore, reads and then
 * deletes a one-shot cache file, and derives cacheKey from these. It then sets listed, active and
 * pending from JSON string sets kept in PreferencesStore. The process name must be known before
 * the key and file-name builders run, because each of them depends on it. After construction,
 * log() formats and routes messages only while active, updateFromJson() can switch active on, and
 * sendPendingEvents() hands queued reports to the client's error reporter.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentCache {
    /**
     * Shared lookup table built once in the static block; every key, prefix and log text in the
     * class is taken from it by index.
     */
    private static final String[] strings;
    private static final String TAG;

    /**
     * Final, so every constructor path assigns it exactly once, either on an early-return branch
     * or after the process name is resolved.
     */
    private final File cacheFile;
    /**
     * When non-null, this value is added to each log prefix and reported once by
     * sendPendingEvents; it is set from the cache file or from one of two fixed table entries.
     */
    private String cacheKey;
    private final Context appContext;
    private String processName = "";
    /**
     * Cleared by sendPendingEvents after it is reported, so the cached-response event is enqueued
     * at most once per instance.
     */
    StoredResponse storedResponse = null;
    StoredResponse latestResponse = null;
    /**
     * True when this device's tag is in the persisted forced set; isAllowed() returns false while
     * it is set.
     */
    private final boolean listed;
    private final boolean verbose;
    private boolean active;
    /**
     * Read by log() without taking the lock, unlike active, which is read through the synchronized
     * isActive().
     */
    private boolean pending;

    static {
        // Obfuscated string table, decoded with a rotating XOR mask
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", ""
        };
        String[] decoded = new String[encoded.length];
        // Each entry is XORed char by char with a five-step repeating mask; because XOR undoes
        // itself, applying the same mask twice gives back the input.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // The mask depends only on pos % 5; for example pos 7 gives 7 % 5 = 2, so mask 47
                // is used, and pos 5 wraps back to 92.
                switch (pos % 5) {
                    case 0:
                        mask = 92;
                        break;
                    case 1:
                        mask = 11;
                        break;
                    case 2:
                        mask = 47;
                        break;
                    case 3:
                        mask = 80;
                        break;
                    default:
                        mask = 97;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            // Interning lets equal table entries share one String instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        TAG = ExperimentCache.class.getSimpleName();
    }

    public ExperimentCache(Context context, ClientConfig clientConfig, boolean enableCache, boolean verbose) {
        try {
            this.cacheKey = null;
            this.active = false;
            this.pending = false;
            this.appContext = context.getApplicationContext();
            this.verbose = verbose;
            // With neither verbose nor caching on, no persistence, file or preference work is
            // done: processName stays empty, active becomes true, listed false, and cacheFile uses
            // the no-process name.
            if (!verbose && !enableCache) {
                this.cacheFile = new File(context.getCacheDir(), buildCacheFileName());
                listed = false;
                cacheKey = null;
                pending = false;
                active = true;
                return;
            }
            // Devices below KitKat take the same defaults as the branch above and also report the
            // SDK as disabled through Apptimize.reportDisabled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                this.cacheFile = new File(context.getCacheDir(), buildCacheFileName());
                listed = false;
                cacheKey = null;
                pending = false;
                active = true;

                Apptimize.reportDisabled(strings[22]);
                return;
            }

            // The process-name lookup runs only when caching is enabled. A verbose-only instance
            // reaches the loads below with an empty processName, so it uses the no-process keys.
            if (enableCache) {
                try {
                    int myPid = android.os.Process.myPid();
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(strings[18]);
                    List processes = activityManager.getRunningAppProcesses();

                    // Matches the running process list against this pid. If nothing matches,
                    // processName stays empty.
                    for (Object oProcess : processes) {
                        ActivityManager.RunningAppProcessInfo processInfo = (ActivityManager.RunningAppProcessInfo)oProcess;
                        if (processInfo.pid == myPid)
                        {
                            this.processName = processInfo.processName;
                            break;
                        }
                    }
                }
                catch (Exception ex) {
                    // the process name stays empty
                }
            }

            try {
                // Must run after the process-name lookup, because buildStoredKey picks a
                // per-process key when a name is known.
                storedResponse = PersistenceStore.load(context, clientConfig, buildStoredKey());

                if (storedResponse != null) {
                    Logger.logInternal(TAG, strings[21] + storedResponse.getTimestamp().getTime() + " " + storedResponse.getTimestamp() + strings[25] + storedResponse.getDescription());
                }
            } catch (Exception ex) {
                throw ex;
            }

            try {
                latestResponse = PersistenceStore.loadLatest(context, clientConfig, buildLatestKey());

                if (latestResponse != null) {
                    Logger.logInternal(TAG, strings[20] + latestResponse.getTimestamp().getTime() + " " + latestResponse.getTimestamp());
                }
            } catch (Exception ex) {
                throw ex;
            }

            // allowThreadDiskReads returns the previous policy, and the finally block restores it,
            // so this file read does not trip StrictMode on the calling thread.
            StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskReads();

            try {
                this.cacheFile = new File(context.getCacheDir(), this.buildCacheFileName());
                this.cacheKey = this.readCache();
            } finally {
                StrictMode.setThreadPolicy(threadPolicy);
            }

            // A cache file that was present becomes the key. It is deleted right after
            // registration so its contents are used for only one start.
            if (cacheKey != null) {
                registerCurrentUser();

                cacheFile.delete();
            }

            boolean hasDescription = (storedResponse != null && storedResponse.getDescription() != null && storedResponse.getDescription().length() > 0);

            // splitKey stays null when there is no description, which skips the following check.
            String[] splitKey = hasDescription ? storedResponse.getDescription().split("") : null;

            if (splitKey != null && splitKey.length > 0 && splitKey[0].equals(strings[23]))
            {
                cacheKey = strings[19];

                registerCurrentUser();
            }

            // the stored response is less than a minute newer than the latest one
            if (cacheKey == null && storedResponse != null && latestResponse != null && storedResponse.getTimestamp().getTime() < latestResponse.getTimestamp().getTime() + 60000L) {
                cacheKey = strings[24];

                registerCurrentUser();
            }

            Set forcedUsers = loadSet(strings[17]);

            listed = forcedUsers.contains(MiscUtils.getTag());

            Logger.logInternal(TAG, strings[16] + listed + strings[15] + forcedUsers);

            Set pendingUsers = loadSet(strings[26]);
            // Both flags come from the same membership test, replacing the false values set at the
            // top of the constructor.
            active = pending = pendingUsers.contains(MiscUtils.getTag());
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }

    /**
     * Returns null when the file is missing or when opening or scanning it fails; a failure is
     * logged. Otherwise it returns the first token up to the delimiter. An empty file makes next()
     * throw, which is caught and also gives null.
     */
    public String readCache() {
        if (!cacheFile.exists()) {
            return null;
        }

        Scanner scanner = null;

        String str = null;

        try {
            try {
                scanner = new Scanner(cacheFile, strings[39]);
                str = scanner.useDelimiter(strings[38]).next();
            } catch (Exception ex) {
                Logger.logInternal(TAG, strings[37] + MiscUtils.stackTraceToString(ex));
            }
        } finally {
            try {
                if (scanner != null) {
                    scanner.close();
                }
            } catch (Exception ex) {
                throw ex;
            }
        }

        return str;
    }

    /**
     * Reads the set under one key, adds this device's tag, and writes the set back as a JSON array
     * under another key. Because the value is a Set, registering the same tag twice adds no
     * duplicate.
     */
    private void registerCurrentUser() {
        String tag = MiscUtils.getTag();
        Logger.logNotice(TAG, strings[11] + cacheKey);
        Set<String> users = loadSet(strings[12]);
        users.add(tag);
        saveValue(strings[10], new JSONArray(users).toString());
    }

    /**
     * The included set is parsed before the try, so the finally block can still apply it if
     * parsing or saving the excluded set throws.
     */
    public void updateFromJson(JSONObject json) {
        Set<String> forcedIncludedIds = parseSet(json, strings[8]);
        try {
            Set<String> forcedExcludedIds = parseSet(json, strings[9]);
            saveValue(strings[7], new JSONArray(forcedExcludedIds).toString());
        } finally {
            if (forcedIncludedIds.contains(MiscUtils.getTag())) {
                boolean changed = false;
                synchronized (this) {
                    // changed is true only on an inactive-to-active transition, so
                    // onLoggingEnabled fires once per transition. It is called after the lock is
                    // released.
                    if (!active) {
                        changed = true;
                    }
                    this.active = true;
                    this.pending = true;
                }
                if (changed) {
                    Apptimize.onLoggingEnabled();
                }
            }
        }
    }

    /**
     * With an empty processName, the name is a fixed prefix plus the tag; otherwise the process
     * name is placed between a different prefix and the tag.
     */
    private String buildCacheFileName() {
        return this.processName.equals("") ? strings[35] + MiscUtils.getTag() : strings[36] + this.processName + "" + MiscUtils.getTag();
    }

    private String buildStoredKey() {
        return !this.processName.equals("") ? strings[40] + this.processName : strings[41];
    }

    private String getSettingsKey() {
        return strings[0];
    }

    private String buildLatestKey() {
        return !this.processName.equals("") ? strings[13] + this.processName : strings[14];
    }

    public synchronized boolean isActive() {
        return this.active;
    }

    public String getConfigPath(Context context) {
        return PersistenceStore.getFile(context, buildStoredKey()).getAbsolutePath();
    }

    public String getSettingsPath(Context context) {
        File file;

        // BehaviourFlags.useExternalDataDir decides whether the settings file sits in the external
        // data directory or in the PersistenceStore directory.
        if (BehaviourFlags.useExternalDataDir) {
            file = new File(DeviceAppUtils.getExternalDataDir(context), getSettingsKey());
        }
        else {
            file = PersistenceStore.getFile(context, getSettingsKey());
        }

        return file.getAbsolutePath();
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Returns false only when inactive; every level returns true once active, including NONE,
     * which logs nothing.
     */
    public boolean log(ApptimizeOptions.LogLevel level, String tag, String message) {
        if (!this.isActive()) {
            return false;
        }

        String prefix;
        // Pending instances get a tag-based prefix; otherwise the prefix depends on verbose.
        if (this.pending) {
            prefix = strings[29] + MiscUtils.getTag() + strings[33];
        } else {
            prefix = this.verbose ? strings[30] : strings[31];
        }

        String cacheKeyPretty = "";
        if (this.cacheKey != null) {
            cacheKeyPretty = strings[34] + this.cacheKey + "";
        }

        message = prefix + cacheKeyPretty + strings[32] + message;

        switch (level) {
            case ALL:
                Logger.logAll(tag, message);
                return true;
            case VERBOSE:
                Logger.logVerbose(tag, message);
                return true;
            case DEBUG:
                Logger.logDebug(tag, message);
                return true;
            case INFO:
                Logger.logInfo(tag, message);
                return true;
            case ERROR:
                Logger.logError(tag, message);
                return true;
            case NONE:
            default:
                return true;
        }
    }

    /**
     * Returns false if opening, writing or flushing throws IOException (an unknown charset name
     * also counts), or if close fails. The StrictMode policy is restored on every path.
     */
    public synchronized boolean writeCache(String data) {
        FileOutputStream fos = null;
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            try {
                fos = new FileOutputStream(cacheFile);
                byte[] bytes = data.getBytes(strings[28]);
                fos.write(bytes, 0, bytes.length);
                fos.flush();
            } catch (IOException e) {
                return false;
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        } catch (IOException e) {
            return false;
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
        return true;
    }

    public synchronized void clearCache() {
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    public synchronized boolean isAllowed() {
        // Allowed only while the device is neither force-listed nor active.
        return !listed && !active;
    }

    /**
     * Never returns null: a missing key gives an empty set. Malformed JSON is logged, and the set
     * keeps whatever elements were added before the failure.
     */
    private synchronized Set<String> loadSet(String key) {
        Set<String> ids = new HashSet<String>();
        String json = PreferencesStore.getInstance().getString(appContext, key, null);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); ++i) {
                    ids.add(array.getString(i));
                }
            } catch (JSONException e) {
                Logger.logException(TAG, strings[27], e);
            }
        }

        return ids;
    }

    private synchronized void saveValue(String key, String value) {
        PreferencesStore.getInstance().putString(appContext, key, value);
    }

    /**
     * A missing or non-array key gives an empty set. An element that getString rejects is logged
     * and skipped without dropping the others.
     */
    private static Set<String> parseSet(JSONObject json, String key) {
        Set<String> ids = new HashSet<String>();
        JSONArray array = json.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                try {
                    ids.add(array.getString(i));
                } catch (JSONException e) {
                    Logger.logException(TAG, strings[4], e);
                }
            }
        }
        return ids;
    }

    /**
     * The stored response is reported once and then cleared. A non-empty cacheKey sends a
     * logging-enabled event carrying the key and returns early, so the empty listed event is sent
     * only when there is no key.
     */
    public void sendPendingEvents(ClientConfig clientConfig) {
        if (storedResponse != null) {
            Map<String, Object> configParams = new HashMap<String, Object>();
            if (storedResponse.getDescription() != null && storedResponse.getDescription().length() > 0) {
                configParams.put(strings[5], storedResponse.getDescription());
            }
            clientConfig.getErrorReporter().enqueue(TaskPriority.CACHED_RESPONSE, configParams);

            storedResponse = null;
        }

        if (this.cacheKey != null && this.cacheKey.length() != 0) {
            Map<String, Object> userParams = new HashMap<String, Object>();
            userParams.put(strings[6], this.cacheKey);
            clientConfig.getErrorReporter().enqueue(TaskPriority.LOGGING_ENABLED, userParams);
            return;
        }

        if (this.listed)
        {
            clientConfig.getErrorReporter().enqueueEmpty(TaskPriority.LOGGING_ENABLED);
        }
    }

    /**
     * listFiles returns null when the directory cannot be listed, which skips the loop. Each file
     * whose name starts with one of three prefixes is passed by name to PersistenceStore.load.
     */
    public static void deleteStaleFiles(Context context, ClientConfig clientConfig) {
        File[] persistenceFiles = PersistenceStore.getDirectory(context).listFiles();
        if (persistenceFiles != null && persistenceFiles.length > 0) {
            for (File file : persistenceFiles) {
                if (file.getName().startsWith(strings[3])
                        || file.getName().startsWith(strings[2])
                        || file.getName().startsWith(strings[1])) {
                    PersistenceStore.load(context, clientConfig, file.getName());
                }
            }
        }
    }

}
