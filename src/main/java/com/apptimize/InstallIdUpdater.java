/*
 * Ensures an install id exists. It reads the stored id, or creates a random UUID and writes it
 * through the editor, then sets it on the shared AtomicReference.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** Reads the stored install id, or stores a new one, into the holder. */
class InstallIdUpdater implements PreferencesEditor {
    final AtomicReference<String> holder;

    InstallIdUpdater(AtomicReference<String> holder) {
        this.holder = holder;
    }

    @Override
    public void modify(SharedPreferences preferences, SharedPreferences.Editor editor) {
        String id = preferences.getString("", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // The id is written only when none was stored, so an existing id is never replaced.
            editor.putString("", id);
        }
        holder.set(id);
    }
}
