/*
 * Reads one long from a PreferencesStore's shared preferences, using defValue when the key is
 * absent, and publishes it through an AtomicReference.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class LongFromPrefsTask extends Completion
{
    final PreferencesStore store;
    final Context appContext;
    final String key;
    final AtomicReference value;
    final long defValue;

    LongFromPrefsTask(PreferencesStore store, AtomicReference value, Context appContext, String key, long defValue)
    {
        this.store = store;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }
    
    @Override
    public void run()
    {
        // Disk reads are allowed only for the lookup. The finally block restores the previous
        // policy even if reading fails, and in that case value keeps its old content.
        StrictMode.ThreadPolicy strictModeState = StrictMode.allowThreadDiskReads();
        try 
        {
            value.set(store.getPreferences(appContext).getLong(key, defValue));
        }
        finally 
        {
             StrictMode.setThreadPolicy(strictModeState);
        }
    }
}
