/*
 * Reads one boolean from a PreferencesStore's shared preferences and hands it back through an
 * AtomicReference, so a caller on another thread can pick up the result after the task runs.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class BooleanFromPrefsTask extends Completion
{
    final PreferencesStore store;
    final Context appContext;
    final String key;
    /**
     * Receives a Boolean, and keeps its previous content if reading the preferences throws.
     */
    final AtomicReference value;
    final boolean defValue;

    BooleanFromPrefsTask(PreferencesStore store, AtomicReference value, Context appContext, String key, boolean defValue)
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
        // Disk reads are allowed around both getPreferences and getBoolean, and the finally block
        // puts the old policy back.
        StrictMode.ThreadPolicy strictModeState = StrictMode.allowThreadDiskReads();
        try 
        {
            SharedPreferences preferences = store.getPreferences(appContext);
            value.set(preferences.getBoolean(key, defValue));
        }
        finally 
        {
            StrictMode.setThreadPolicy(strictModeState);
        }
    }
}
