/*
 * Priority levels for tasks queued on the error reporter; SystemInfo uses LOW.
 */
package com.apptimize;

enum TaskPriority {
    CACHED_RESPONSE, LOGGING_ENABLED, HIGH, LOW, ERROR
}
