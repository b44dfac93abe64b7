/*
 * Writes a Date into SharedPreferences as its epoch-millisecond long under the given key when
 * modify is applied to an editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.Date;

class DateWriteAction implements PreferencesEditor
{
    final PreferencesStore store;
    final String key;
    final Date value;

    DateWriteAction(PreferencesStore store, String key, Date value)
    {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void modify(SharedPreferences prefs, SharedPreferences.Editor editor)
    {
        editor.putLong(key, value.getTime());
    }
}
