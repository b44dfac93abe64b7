/*
 * Callback that gets both the preferences and their editor, so a change can read current values
 * before it writes.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Changes the library's shared preferences within one edit.
 */
interface PreferencesEditor {
    void modify(SharedPreferences preferences, SharedPreferences.Editor editor);
}
