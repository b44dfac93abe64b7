/*
 * One call carries the metadata, the application and version ids it belongs to, and a force flag.
 */
package com.apptimize;

/** Takes metadata (a preview config, or the stored one back) to enroll from at once. */
interface MessageDispatcher {
    void dispatch(MetadataTree metaData, String applicationId, String versionId, boolean force);
}
