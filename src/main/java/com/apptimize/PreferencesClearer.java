/*
 * A preferences edit that calls clear on the supplied editor, removing all keys; the
 * SharedPreferences argument itself is not read.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PreferencesClearer implements PreferencesEditor {
    final PreferencesStore owner;

    PreferencesClearer(PreferencesStore preferencesStore) {
        this.owner = preferencesStore;
    }

    @Override
    public void modify(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
