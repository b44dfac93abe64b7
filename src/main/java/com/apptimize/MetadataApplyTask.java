/*
 * When run, hands the metadata, URL hash, etag and force flag captured at construction to the
 * bus's applyMetadata, so that call happens on whatever executes this task.
 */
package com.apptimize;

class MetadataApplyTask extends Completion {

    final ActivityEventBus activityEventBus;
    final ExperimentVariant metaData;
    final String urlHash;
    final String etag;
    final boolean force;

    MetadataApplyTask(ActivityEventBus activityEventBus, ExperimentVariant metaData, String urlHash, String etag, boolean force) {
        this.activityEventBus = activityEventBus;
        this.metaData = metaData;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
    }

    @Override
    public void run() {
        activityEventBus.applyMetadata(metaData, urlHash, etag, force);
    }
}
