/*
 * Runs the process step of each Preprocessor in a linked list in turn. The head node receives the
 * metadata and a continuation from StateSyncManager.applyPreprocessors for the remaining nodes,
 * and a null list runs completionCallback.
 */
package com.apptimize;

final class ApplyPreprocessorsTask extends Completion
{
    final ListNode preprocessors;
    final Completion completionCallback;
    final MetadataSnapshot metaData;

    ApplyPreprocessorsTask(final ListNode preprocessors, final Completion completionCallback, final MetadataSnapshot metaData)
    {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run()
    {
        if (preprocessors == null)
        {
            completionCallback.run();
            if (!BaseEvent.strictMode) return;
        }
        ((Preprocessor)preprocessors.getValue()).process(metaData, StateSyncManager.applyPreprocessors(metaData, preprocessors.getNext(), completionCallback));
    }
}
