package com.apptimize;

/** The type of an event, written into its JSON as the type's label. */
enum Owner {
    DEFAULT(""),
    STRING(""),
    NAMED(""),
    TIMED("");

    private final String label;

    Owner(String label) {
        this.label = label;
    }

    String getLabel() {
        return label;
    }
}
