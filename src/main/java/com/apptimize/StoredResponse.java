/*
 * An immutable pair of a write time and a text, both set at construction and returned as given;
 * the Date is not copied.
 */
package com.apptimize;

import java.util.Date;

/** A response kept in a file of the PersistenceStore: when it was written and its text. */
class StoredResponse {
    private final Date timestamp;
    private final String description;

    StoredResponse(Date timestamp, String description) {
        this.timestamp = timestamp;
        this.description = description;
    }

    Date getTimestamp() {
        return timestamp;
    }

    String getDescription() {
        return description;
    }
}
