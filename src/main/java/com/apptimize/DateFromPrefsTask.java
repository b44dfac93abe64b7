/*
 * Loads a timestamp stored as epoch milliseconds from a PreferencesStore and publishes it as a
 * Date through an AtomicReference. When nothing usable is stored, it falls back to a default date.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

class DateFromPrefsTask extends Completion
{
    final PreferencesStore store;
    final Context appContext;
    final String key;
    final AtomicReference value;
    final Date defValue;

    DateFromPrefsTask(PreferencesStore store, Context appContext, String key, AtomicReference value, Date defValue)
    {
        this.store = store;
        this.appContext = appContext;
        this.key = key;
        this.value = value;
        this.defValue = defValue;
    }
    
    @Override
    public void run()
    {
        // The disk-write allowance also covers reading preferences here, and the finally block
        // restores the earlier policy.
        StrictMode.ThreadPolicy strictModeState = StrictMode.allowThreadDiskWrites();
        try
        {
            SharedPreferences preferences = store.getPreferences(appContext);
            // A missing key reads as 0, so 0 also means "not set": a stored 1500 is first wrapped
            // as new Date(1500), while an absent or zero value leads straight to defValue.
            long millis = preferences.getLong(key, 0);
            if (millis != 0)
            {
                value.set(new Date(millis));
                if (Apptimize.flowFlag == 0) return;
            }
            value.set(defValue);
        } 
        finally 
        {
             StrictMode.setThreadPolicy(strictModeState);
        }
    }

}
