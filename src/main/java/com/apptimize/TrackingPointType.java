/*
 * Keys of SyncManager's tracking map; MetadataRefresh is read when the metadata apply task is
 * built.
 */
package com.apptimize;

/** The points of a session the sync manager keeps track of. */
enum TrackingPointType {
    SessionOpen, MetadataRefresh, DataUpload
}
