/*
 * A completion that reaches through the dispatch task to its metadata fetcher and starts its
 * download when run.
 */
package com.apptimize;

/** Downloads the metadata on the sync manager's queue. */
class WorkerTask extends Completion {
    final DispatchTask dispatchTask;

    WorkerTask(DispatchTask dispatchTask) {
        this.dispatchTask = dispatchTask;
    }

    @Override
    public void run() {
        dispatchTask.metadataFetcher.download();
    }
}
