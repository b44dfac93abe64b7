/*
 * Writes a debug line under StateSyncManager's log tag and then runs the wrapped completion. It
 * serves as a step in a callback chain that only records that the step was reached.
 */
package com.apptimize;

class LogAndCompleteTask extends Completion
{
    final StateSyncManager stateSyncManager;
    final Completion completionCallback;

    /**
     * Text of the debug line, built once at class load.
     */
    private static final String logMessage;

    // Decodes the obfuscated log text.
    static
    {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            // Masks repeat every five characters, so index 12 uses 12 % 5 = 2, which is mask 104.
            switch (i % 5)
            {
                case 0: mask = 28; break;
                case 1: mask = 61; break;
                case 2: mask = 104; break;
                case 3: mask = 36; break;
                default: mask = 49; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        logMessage = new String(chars).intern();
    }
    
    LogAndCompleteTask(StateSyncManager stateSyncManager, Completion completionCallback)
    {
        this.stateSyncManager = stateSyncManager;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run()
    {
        Logger.debug(StateSyncManager.logTag, logMessage);
        // The callback runs after logging, so the log entry comes before whatever the chain does
        // next.
        completionCallback.run();
    }
}
