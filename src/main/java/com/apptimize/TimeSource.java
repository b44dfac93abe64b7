/*
 * Gives the time rules are evaluated at: a Long override taken from the metadata's overrides JSON
 * when present, otherwise the clock's time.
 */
package com.apptimize;

import org.json.JSONObject;

/** The time rules are evaluated at: the clock's, unless the metadata's overrides give one. */
class TimeSource {
    private static final String key = "";

    private final Clock clock;
    private volatile Long override;

    TimeSource(Clock clock) {
        this.clock = clock;
    }

    void update(Object overrides, RuleContext context) {
        Object time = overrides instanceof JSONObject ? ((JSONObject) overrides).opt(key) : null;
        // Any other input clears the override: a non-JSONObject, a missing key or a non-number. A
        // number such as 1500.7 becomes 1500 via longValue. The field is volatile, so now() on
        // another thread sees the latest update.
        override = time instanceof Number ? ((Number) time).longValue() : null;
    }

    Object now() {
        return override != null ? override : clock.now();
    }
}
