/*
 * When the client config is enabled, sets which tracking points apply and checks whether the
 * current session may continue, resetting it if not. It then schedules an update and reports the
 * session opening to SyncManager. A disabled config makes the task do nothing.
 */
package com.apptimize;

class RefreshSessionTask extends Completion
{
    final ClientConfig env;
    final SyncManager syncManager;

    private static final String logMessage;

    // Decodes the obfuscated log text.
    static
    {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0: mask = 88; break;
                case 1: mask = 33; break;
                case 2: mask = 55; break;
                case 3: mask = 64; break;
                default: mask = 73; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        logMessage = new String(chars).intern();
    }
    
    RefreshSessionTask(SyncManager syncManager, ClientConfig env)
    {
        this.syncManager = syncManager;
        this.env = env;
    }
    
    @Override
    public void run()
    {
        if (!env.getState().isEnabled()) return;
        // SessionOpen and MetadataRefresh are set to true and DataUpload to false before the
        // session is checked.
        syncManager.setTrackingPoints(TrackingPointType.SessionOpen, true, TrackingPointType.MetadataRefresh, true, TrackingPointType.DataUpload, false);
        boolean shouldRefresh = syncManager.checkSession();
        if (!shouldRefresh) {
            Logger.warn(SyncManager.TAG, logMessage);
            syncManager.resetSession();
        }
        syncManager.scheduleUpdate();
        // The last argument is the negation of checkSession: a session that failed the check and
        // was reset reports true for MetadataRefresh, and one that passed reports false.
        SyncManager.onSessionOpened(syncManager, TrackingPointType.SessionOpen, false, TrackingPointType.MetadataRefresh, !shouldRefresh);
    }

}
