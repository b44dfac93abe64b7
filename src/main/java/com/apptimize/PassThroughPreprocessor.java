/*
 * Preprocessor that leaves the snapshot alone and, in both phases, runs the completion at once on
 * the caller's thread.
 */
package com.apptimize;

public class PassThroughPreprocessor implements Preprocessor {
    @Override
    public void process(MetadataSnapshot variant, Completion completion) {
        completion.run();
    }

    @Override
    public void postProcess(MetadataSnapshot variant, Completion completion) {
        completion.run();
    }
}
