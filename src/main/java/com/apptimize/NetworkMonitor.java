/*
 * Tracks a running switch and answers whether the app should treat itself as offline. The
 * constructor builds a Scheduler bound to the private setRunning method, seeds the switch from
 * PreferencesStore, and applies an explicit override if one is given. updateRunning sets the
 * field, records it with the scheduler along with the current checksum, and stores it. While the
 * switch is off, isOffline falls back to checkNetwork, which queries the ConnectivityManager at
 * most once per interval and caches the answer in static state shared by all instances.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkMonitor implements CacheEntry {
    private ClientConfig settings;
    private final static String tag = NetworkMonitor.class.getSimpleName();
    private final Context context;
    /**
     * Guarded by this object's monitor. getChecksum reports it as 1 or 0.
     */
    private boolean running = false;
    private Scheduler scheduler;
    /**
     * The last network answer from checkNetwork, shared by all instances and reused until
     * lastCheck is 1000 clock units old.
     */
    private static boolean noNetwork;
    /**
     * Holds nine entries: preference keys (0, 2), scheduler names (1, 4), log texts (3, 5, 7), a
     * permission name (6) and a system service name (8).
     */
    private static final String[] strings;

    static {
        // Fills slot 0 on the first pass (next -1, default branch), then slots 1 through 8 as next
        // steps from 0 to 7. Case 7 writes the last slot and publishes the table.
        String[] decoded = new String[9];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode: while (true) {
            int step = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // Each character is XORed with a key chosen by its position modulo 5.
                        switch (pos % 5) {
                            case 0:
                                key = 83;
                                break;
                            case 1:
                                key = 81;
                                break;
                            case 2:
                                key = 44;
                                break;
                            case 3:
                                key = 6;
                                break;
                            default:
                                key = 125;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    String value = new String(buffer).intern();
                    int end = limit;
                    switch (step) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            next = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            next = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            strings = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    public NetworkMonitor(Context context, Boolean force, ClientConfig settings) {
        // Storing the application context means that an Activity passed in is not retained.
        this.context = context.getApplicationContext();
        this.settings = settings;
        try {
            // Binds setRunning to the scheduler by reflection under the name in slot 4. If the
            // lookup fails, the error is only logged and scheduler stays null, while updateRunning
            // depends on it.
            scheduler = new TaskBuilder(this)
                    .withMethod(strings[4], NetworkMonitor.class.getDeclaredMethod("setRunning", Boolean.TYPE))
                    .build(settings.getDispatcher());
        } catch (NoSuchMethodException e) {
            Logger.error(tag, strings[3], e);
        }
        // The stored flag seeds running. A non-null force then overrides it and is recorded and
        // stored through updateRunning, while a null force leaves the stored value in place.
        running = PreferencesStore.getInstance().getBoolean(context, strings[2], false);
        if (null != force)
            updateRunning(force.booleanValue());
    }

    private synchronized void setRunning(boolean value) {
        this.running = value;
    }

    /**
     * The field is set first, so the checksum passed to record already reflects the new value; for
     * example, true gives a checksum of 1.
     */
    public synchronized void updateRunning(boolean value) {
        setRunning(value);
        scheduler.record(strings[1], getChecksum(), new Object[]{Boolean.valueOf(value)});
        PreferencesStore.getInstance().putBoolean(context, strings[0], value);
    }

    public synchronized boolean isOffline() {
        // While running is on, this reports offline without calling checkNetwork, so lastCheck is
        // not advanced.
        if (running) {
            Logger.debug(tag, strings[5]);
            return true;
        } else {
            return checkNetwork(context, settings.getClock());
        }
    }

    /**
     * The clock time of the last real check. It is null until the first call, which always
     * performs a check.
     */
    public static Long lastCheck = null;

    // Re-evaluates the network state at most once per second and caches the result.
    public synchronized static boolean checkNetwork(Context context, Clock clock) {
        boolean enabled = BaseEvent.strictMode;

        long time = clock.now();

        // A check runs on the first call or once at least 1000 units have passed since the last
        // one. For example, with lastCheck at 5000, a call at 5999 reuses noNetwork and a call at
        // 6000 queries again.
        if (null == lastCheck || time >= lastCheck + 1000) {
            // Without the permission named in slot 6, connectivity is not read and the device is
            // treated as online.
            if (context.getApplicationContext().checkCallingOrSelfPermission(strings[6]) == PackageManager.PERMISSION_GRANTED) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(strings[8]);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

                // No active network, or one that is neither connected nor connecting, counts as
                // offline.
                if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
                    Logger.debug(tag, strings[7]);
                    noNetwork = true;
                    if (enabled) {
                        noNetwork = false;
                    }
                } else {
                    noNetwork = false;
                }
                if (enabled) {
                    noNetwork = false;
                }
            } else {
                noNetwork = false;
            }
            // lastCheck advances on both the permission and no-permission paths, so a denied
            // permission is also rechecked only after the interval.
            lastCheck = time;
        }
        return noNetwork;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Summarises the state for the scheduler as 1 when running and 0 otherwise.
     */
    @Override
    public synchronized long getChecksum() {
        return running ? 1 : 0;
    }

    /**
     * This hook and the two CacheEntry hooks that follow have no effect in this class.
     */
    @Override
    public void refresh() {
    }

    @Override
    public void persist() {
    }

    @Override
    public void onSaved() {
    }
}
