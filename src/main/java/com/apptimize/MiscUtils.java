/*
 * Static helpers for counting, null-tolerant comparison, key-type filtering, stack trace text,
 * recursive file deletion, reading a whole file and class lookup. readFileText relaxes StrictMode
 * disk-read checks only for the duration of its own read.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

public class MiscUtils {

    private static final String TAG = MiscUtils.class.getSimpleName();

    private static final String[] STRINGS;

    static {
        final String[] encoded = new String[]{"", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // XOR-decodes a literal with a repeating five-value key
    private static String decode(String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 62;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static String getTag() {return STRINGS[1];}

    /**
     * Example: countNonNull("a", null, 3) returns 2.
     */
    public static int countNonNull(Object... objects) {
        int ret = 0;
        for (final Object obj : objects) {
            if (null != obj) {
                ret += 1;
            }
        }

        return ret;
    }

    /**
     * Filters elements of a map based on the type of their keys.
     *
     * @param map  The Map to be filtered
     * @param type The class object to check the keys
     */
    public static <T, U extends T, V> Map<U, V> filterByKeyType(Map<T, V> map, Class<U> type) {
        // A null key is dropped, since isInstance(null) is false. Example: filtering {1:"x",
        // "k":"y"} by Integer gives {1:"x"}.
        Map<U, V> result = new HashMap<>();
        for (Map.Entry<T, V> e : map.entrySet()) {
            if (type.isInstance(e.getKey())) {
                result.put(type.cast(e.getKey()), e.getValue());
            }
        }
        return result;
    }

    public static String stackTraceToString(Exception exception) {
        final StringWriter errors = new StringWriter();
        final PrintWriter pw = new PrintWriter(errors);
        // The first line is the class name and message, followed by the full trace with its
        // causes.
        pw.println(exception.getClass().getName() + STRINGS[0] + exception.getMessage());
        exception.printStackTrace(pw);

        return errors.toString();
    }

    public static void deleteRecursively(File root) {
        // listFiles returns null for a plain file or on an I/O error, so only directories that
        // list successfully are descended. Children go first, so a directory is empty by the time
        // it is deleted.
        File[] children = root.listFiles();
        if (root.isDirectory() && children != null) {
            for (File child : children) {
                if (child != null) {
                    deleteRecursively(child);
                }
            }
        }
        // The result of delete is ignored, so a failed deletion passes silently.
        root.delete();
    }

    public static boolean equalsSafe(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsNumeric(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            // Numbers are compared through NumberUtils; everything else falls back to equals.
            // Example: Integer 1 and String "1" are not equal.
            return NumberUtils.areEqual((Number) a, (Number) b);
        } else {
            return equalsSafe(a, b);
        }
    }

    public static String readFileText(File file) {
        // allowThreadDiskReads returns the previous policy, which the outer finally restores even
        // if the read throws.
        final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        String result = null;
        try {
            if (file.exists()) {
                Logger.debug(TAG, STRINGS[6] + file.getAbsolutePath());
                Scanner scanner = null;
                try {
                    scanner = new Scanner(file, STRINGS[5]).useDelimiter(STRINGS[8]);
                    // The result is null if the file is missing or reading fails, "" for an empty
                    // file, and otherwise the first token up to STRINGS[8], trimmed.
                    result = scanner.hasNext() ? scanner.next().trim() : "";
                } catch (Exception e) {
                    Logger.error(TAG, STRINGS[3] + file.getAbsolutePath(), e);
                } finally {
                    if (scanner != null)
                        scanner.close();
                }
            } else {
                Logger.debug(TAG, STRINGS[2] + file.getAbsolutePath());
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }

        Logger.debug(TAG, STRINGS[7] + file.getAbsolutePath() + STRINGS[4] + result + "");

        return result;
    }

    public static Class<?> loadClassOrNull(String className) {
        try {
            // Only ClassNotFoundException is caught; linkage or initializer errors still
            // propagate.
            return Class.forName(className);
        } catch (final ClassNotFoundException ex) {
            return null;
        }
    }

    /**
     * Sets {@link AtomicReference} and returns the same reference.
     */
    public static <T> T setAndReturn(AtomicReference<T> reference, T newValue) {
        // Returning the value lets a caller assign and use it in one expression.
        reference.set(newValue);
        return newValue;
    }
}
