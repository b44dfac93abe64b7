/*
 * Two-phase hook in which each phase hands control on by running next; PassThroughPreprocessor
 * does so at once.
 */
package com.apptimize;

/** A step run over new metadata before it is applied, and again after it; each step runs its completion when done. */
public interface Preprocessor {
    void process(MetadataSnapshot metaData, Completion next);

    void postProcess(MetadataSnapshot metaData, Completion next);
}
