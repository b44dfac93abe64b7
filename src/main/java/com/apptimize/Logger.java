/*
 * Every method forwards to one private log method, which prints through android.util.Log.println
 * at a fixed priority. The many method names map onto just five levels: VERBOSE, DEBUG, INFO, WARN
 * and ERROR. Methods that take a Throwable append its stack trace after the message; the others
 * print the message alone. No method checks a level before printing.
 */
package com.apptimize;

import android.util.Log;

/** The library's log: every call writes to android's log at the level its name tells. */
final class Logger {
    static int mode;

    private Logger() {
    }

    private static void log(int priority, String tag, String message, Throwable thrown) {
        // A null message prints as "null" either way; a stack trace, when present, starts on a new
        // line after the message.
        Log.println(priority, tag, thrown == null ? String.valueOf(message) : message + '\n' + Log.getStackTraceString(thrown));
    }

    /**
     * alert, unexpected, warn, warning, warnError and logWarning all write at WARN; only their
     * names differ.
     */
    static void alert(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    /**
     * critical, error, fatal, exception, logError, logException and reportError all write at
     * ERROR.
     */
    static void critical(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    static void critical(String tag, String message, Throwable thrown) {
        log(Log.ERROR, tag, message, thrown);
    }

    /**
     * debug and logDebug write at DEBUG.
     */
    static void debug(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    static void debug(String tag, String message, Throwable thrown) {
        log(Log.DEBUG, tag, message, thrown);
    }

    static void error(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    static void error(String tag, String message, Throwable thrown) {
        log(Log.ERROR, tag, message, thrown);
    }

    static void exception(String tag, String message, Throwable thrown) {
        log(Log.ERROR, tag, message, thrown);
    }

    static void fatal(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    static void fatal(String tag, String message, Throwable thrown) {
        log(Log.ERROR, tag, message, thrown);
    }

    /**
     * info, logInfo, notice and logNotice write at INFO.
     */
    static void info(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    static void info(String tag, String message, Throwable thrown) {
        log(Log.INFO, tag, message, thrown);
    }

    /**
     * logAll, logInternal, logVerbose, trace and verbose write at VERBOSE.
     */
    static void logAll(String tag, String message) {
        log(Log.VERBOSE, tag, message, null);
    }

    static void logDebug(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    static void logDebug(String tag, String message, Throwable thrown) {
        log(Log.DEBUG, tag, message, thrown);
    }

    static void logError(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    static void logError(String tag, String message, Throwable thrown) {
        log(Log.ERROR, tag, message, thrown);
    }

    static void logException(String tag, String message, Throwable thrown) {
        log(Log.ERROR, tag, message, thrown);
    }

    static void logInfo(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    static void logInternal(String tag, String message) {
        log(Log.VERBOSE, tag, message, null);
    }

    static void logNotice(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    static void logVerbose(String tag, String message) {
        log(Log.VERBOSE, tag, message, null);
    }

    static void logWarning(String tag, String message, Throwable thrown) {
        log(Log.WARN, tag, message, thrown);
    }

    static void notice(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    static void reportError(String tag, String message, Throwable thrown) {
        log(Log.ERROR, tag, message, thrown);
    }

    static void trace(String tag, String message) {
        log(Log.VERBOSE, tag, message, null);
    }

    static void unexpected(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    static void verbose(String tag, String message) {
        log(Log.VERBOSE, tag, message, null);
    }

    static void warn(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    static void warn(String tag, String message, Throwable thrown) {
        log(Log.WARN, tag, message, thrown);
    }

    static void warnError(String tag, String message, Throwable thrown) {
        log(Log.WARN, tag, message, thrown);
    }

    static void warning(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }
}
