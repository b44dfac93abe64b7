/*
 * Holds this class's simple name as the tag for log calls.
 */
package com.apptimize;

/** The tag the URL fetch logs under. */
final class LogTag {
    static final String logTag = LogTag.class.getSimpleName();

    private LogTag() {
    }
}
