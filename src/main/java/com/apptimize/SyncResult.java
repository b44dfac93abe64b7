/*
 * The four ways a metadata request can end, matching SyncManager's callbacks.
 */
package com.apptimize;

/** How a metadata request ended (see SyncManager.download). */
enum SyncResult {
    SUCCESS, CONNECTED, STARTED, COMPLETED
}
