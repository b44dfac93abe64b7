package com.apptimize;

/** A variant of an experiment (Sample). */
interface ABVariant {
    Long getId();

    /** The experiment's name. */
    String f();

    /** The variant's name. */
    String h();
}
