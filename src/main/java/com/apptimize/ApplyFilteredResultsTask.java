/*
 * Carries metadata, results, forced-variant choices and filter state into a Completion. When run,
 * it logs a debug line, hands all of these to StateSyncManager.applyIfNewer, and then runs the
 * caller's completion. The callback fires only after applyIfNewer returns, so anything chained
 * onto it sees the state that call left behind.
 */
package com.apptimize;

import java.util.Set;

class ApplyFilteredResultsTask extends Completion
{
    final StateSyncManager stateSyncManager;
    final MetaMetaDataManager metaMetaDataManager;
    final MetadataSnapshot metaData;
    final Results results;
    final MetaMetaData metaMetaData;
    final Set variantsForced;
    final boolean variantsForcedShowHotfixes;
    final FilterState filterState;
    final Completion completionCallback;
    
    /**
     * Text of the debug line written in run, built once when the class loads.
     */
    private static final String logMessage;

    // Decodes the obfuscated log text.
    static
    {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            // The mask repeats every five characters: index 7 gives 7 % 5 = 2, so that character
            // is XORed with 30.
            switch (i % 5)
            {
                case 0: mask = 82; break;
                case 1: mask = 50; break;
                case 2: mask = 30; break;
                case 3: mask = 48; break;
                default: mask = 86; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        logMessage = new String(chars).intern();
    }
    
    ApplyFilteredResultsTask(StateSyncManager stateSyncManager, MetaMetaDataManager metaMetaDataManager, MetadataSnapshot metaData, Results results, MetaMetaData metaMetaData, Set variantsForced, boolean variantsForcedShowHotfixes, FilterState filterState, Completion completionCallback)
    {
        this.stateSyncManager = stateSyncManager;
        this.metaMetaDataManager = metaMetaDataManager;
        this.metaData = metaData;
        this.results = results;
        this.metaMetaData = metaMetaData;
        this.variantsForced = variantsForced;
        this.variantsForcedShowHotfixes = variantsForcedShowHotfixes;
        this.filterState = filterState;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run()
    {
        Logger.debug(StateSyncManager.logTag, logMessage);
        // filterState is cast to RuleContext here, so a FilterState that is not also a RuleContext
        // fails with ClassCastException before the callback runs.
        stateSyncManager.applyIfNewer(metaMetaDataManager, metaData, results, metaMetaData, variantsForced, variantsForcedShowHotfixes, (RuleContext) filterState);
        completionCallback.run();
    }
}
