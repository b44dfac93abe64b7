package com.apptimize;

/** A step run over new metadata before it is applied, and again after it; each step runs its completion when done. */
public interface Preprocessor {
    void process(Variant2 metaData, Completion next);

    void postProcess(Variant2 metaData, Completion next);
}
