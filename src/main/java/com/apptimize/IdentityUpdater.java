/*
 * A PreferencesEditor that puts the identity it was built with into the editor it is given; it
 * writes nothing else and never commits.
 */
package com.apptimize;

import android.content.SharedPreferences;

/** Stores the app's identity. */
class IdentityUpdater implements PreferencesEditor {
    final String identity;

    IdentityUpdater(String identity) {
        this.identity = identity;
    }

    @Override
    public void modify(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.putString("", identity);
    }
}
