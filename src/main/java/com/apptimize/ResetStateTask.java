/*
 * Logs at info level, forgets the last-modified values recorded per URL, and then schedules a sync
 * update.
 */
package com.apptimize;

class ResetStateTask extends Completion
{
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
                case 0: mask = 5; break;
                case 1: mask = 3; break;
                case 2: mask = 95; break;
                case 3: mask = 26; break;
                default: mask = 58; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        logMessage = new String(chars).intern();
    }
    
    ResetStateTask(SyncManager syncManager)
    {
        this.syncManager = syncManager;
    }

    @Override
    public void run()
    {
        Logger.info(SyncManager.TAG, logMessage);
        // Clearing before scheduleUpdate means the update scheduled next starts with no stored
        // last-modified entry for any URL.
        syncManager.lastModifiedByUrl.clear();
        syncManager.scheduleUpdate();
    }
}
