/*
 * An experiment variant as the rest of the library sees it: its id, together with its experiment's
 * name and its own name.
 */
package com.apptimize;

/** A variant of an experiment (Sample). */
interface ABVariant {
    Long getId();

    /** The experiment's name. */
    String getExperimentName();

    /** The variant's name. */
    String getVariantName();
}
