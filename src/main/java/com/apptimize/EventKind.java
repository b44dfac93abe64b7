/*
 * Enum whose constants each carry a fixed label string, read back through getLabel.
 */
package com.apptimize;

/** The type of an event, written into its JSON as the type's label. */
enum EventKind {
    DEFAULT(""),
    STRING(""),
    NAMED(""),
    TIMED("");

    private final String label;

    EventKind(String label) {
        this.label = label;
    }

    String getLabel() {
        return label;
    }
}
