/*
 * Applies a caller-supplied edit to the shared preferences held by a PreferencesStore and commits
 * it synchronously, under a StrictMode policy that allows disk writes.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class ApplyPrefsModifierTask extends Completion
{

    final PreferencesStore store;
    final Context appContext;
    final PreferencesEditor modifier;
    
    ApplyPrefsModifierTask(PreferencesStore store, Context appContext, PreferencesEditor modifier)
    {
        this.store = store;
        this.appContext = appContext;
        this.modifier = modifier;
    }
    
    @Override
    public void run()
    {
        SharedPreferences preferences = store.getPreferences(appContext);
        // Disk writes are permitted only around the edit and commit, and the finally block
        // restores the previous thread policy even if modify or commit throws.
        StrictMode.ThreadPolicy strictModeState = StrictMode.allowThreadDiskWrites();
        try 
        {
            SharedPreferences.Editor editor = preferences.edit();
            modifier.modify(preferences, editor);
            // commit writes synchronously on this thread, which is why the disk-write allowance
            // must still be in effect here.
            editor.commit();
        } 
        finally 
        {
             StrictMode.setThreadPolicy(strictModeState);
        }
        
    }
}
