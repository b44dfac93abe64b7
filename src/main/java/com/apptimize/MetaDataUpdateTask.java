/*
 * Stores a new meta-metadata snapshot and processes its metadata through the state sync manager,
 * unless the stored snapshot outranks it. The stored snapshot wins only when its priority exceeds
 * sequenceNumber and its tag is non-null and equal to MiscUtils.getTag(). After that, the
 * completion callback runs if one was given.
 */
package com.apptimize;

import java.util.Set;

class MetaDataUpdateTask extends Completion {

    final StateSyncManager stateSyncManager;
    final MetaMetaDataManager metaMetaDataManager;
    final int sequenceNumber;
    final MetaMetaData newMetaMetaData;
    final ExperimentVariant newMetaData;
    final Results previousResults;
    final Set variantsForced;
    final boolean variantsForcedShowHotfixes;
    final FilterState filterState;
    final Completion completionCallback;

    MetaDataUpdateTask(StateSyncManager stateSyncManager, MetaMetaDataManager metaMetaDataManager, int sequenceNumber, MetaMetaData newMetaMetaData, ExperimentVariant newMetaData, Results previousResults, Set variantsForced, boolean variantsForcedShowHotfixes, FilterState filterState, Completion completionCallback) {
        this.stateSyncManager = stateSyncManager;
        this.metaMetaDataManager = metaMetaDataManager;
        this.sequenceNumber = sequenceNumber;
        this.newMetaMetaData = newMetaMetaData;
        this.newMetaData = newMetaData;
        this.previousResults = previousResults;
        this.variantsForced = variantsForced;
        this.variantsForcedShowHotfixes = variantsForcedShowHotfixes;
        this.filterState = filterState;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {

        // Example: a stored priority of 7 with the current tag skips sequence 6 but applies
        // sequence 7, because equal priority passes the <= test; a stored snapshot with a
        // different tag is replaced by any sequence.
        MetaMetaData previousMetaMetaData = metaMetaDataManager.getMetaData();

        // Skip when a newer meta-metadata with the same tag is already stored.
        if (previousMetaMetaData == null || previousMetaMetaData.getSnapshot().getPriority() <= sequenceNumber || previousMetaMetaData.getTag() == null || !MiscUtils.getTag().equals(previousMetaMetaData.getTag())) {

            // Store the new meta-metadata before applying the metadata it belongs to.
            metaMetaDataManager.setMetaData(newMetaMetaData);

            // newMetaData must be a MetadataTree or the cast throws ClassCastException; the filter
            // state passed on is filterState.withPriority(sequenceNumber).
            stateSyncManager.processResults((MetadataTree) newMetaData, previousResults, newMetaMetaData, variantsForced, variantsForcedShowHotfixes, filterState.withPriority(sequenceNumber));
        }
        // Runs whether or not the update was skipped, so the caller is notified either way.
        if (completionCallback != null) {
            completionCallback.run();
        }
    }
}
