/*
 * Traces a message and then delivers a set of metadata state flags to the metadata listeners
 * registered on an ActivityEventBus. Every listener receives the same EnumSet instance, so a
 * listener that changes it affects what later listeners see.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.Iterator;

class NotifyMetadataStateTask extends Completion
{
    final ActivityEventBus bus;
    final EnumSet metadataStateFlags;
    
    /**
     * Trace text, built once at class load.
     */
    private static final String logMessage;

    // Decodes the obfuscated log text.
    static
    {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            // Index 9 gives 9 % 5 = 4, which falls to the default branch and uses mask 68.
            switch (i % 5)
            {
                case 0: mask = 15; break;
                case 1: mask = 4; break;
                case 2: mask = 82; break;
                case 3: mask = 83; break;
                default: mask = 68; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        logMessage = new String(chars).intern();
    }
    
    NotifyMetadataStateTask(ActivityEventBus bus, EnumSet metadataStateFlags)
    {
        this.bus = bus;
        this.metadataStateFlags = metadataStateFlags;
    }
    
    @Override
    public void run()
    {
        boolean force = BaseEvent.strictMode;
        Tracer.trace(logMessage);
        // The loop iterates bus.metadataListeners directly, so a listener that adds or removes
        // listeners during the call depends on that collection's iterator tolerating the change.
        for (Iterator iterator = bus.metadataListeners.iterator(); iterator.hasNext();) {
            Apptimize.MetadataStateChangedListener listener = (Apptimize.MetadataStateChangedListener) iterator.next();
            listener.onMetadataStateChanged(metadataStateFlags);
            if (force) break;
        }
    }

}
