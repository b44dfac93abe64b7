/*
 * Walks a linked list of Preprocessor nodes one at a time. The head node's postProcess gets the
 * metadata plus a continuation that StateSyncManager.applyPreprocessorsComplete builds from the
 * rest of the list, so each node starts only after the previous one signals completion. A null
 * list runs the final callback directly.
 */
package com.apptimize;

final class ApplyPreprocessorsCompleteTask extends Completion
{
    final ListNode preprocessors;
    final Completion completionCallback;
    final MetadataSnapshot metaData;

    ApplyPreprocessorsCompleteTask(final ListNode preprocessors, final Completion completionCallback, final MetadataSnapshot metaData)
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
        ((Preprocessor)preprocessors.getValue()).postProcess(metaData, StateSyncManager.applyPreprocessorsComplete(metaData, preprocessors.getNext(), completionCallback));
    }
}
