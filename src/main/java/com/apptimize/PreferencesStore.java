/*
 * Singleton gateway to one private SharedPreferences file. String reads go straight to the
 * preferences, while boolean reads go through BooleanFromPrefsTask, which writes its answer into a
 * shared reference. Every write is wrapped in a PreferencesEditor and passed to update, which runs
 * an ApplyPrefsModifierTask on the calling thread.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads and writes the library's shared preferences.
 */
final class PreferencesStore {
    private static final PreferencesStore instance = new PreferencesStore();

    static PreferencesStore getInstance() {
        return instance;
    }

    SharedPreferences getPreferences(Context context) {
        // The preferences are fetched from the context on every call rather than held.
        return context.getSharedPreferences("", Context.MODE_PRIVATE);
    }

    String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    void putString(Context context, final String key, final String value) {
        update(context, new PreferencesEditor() {
            @Override
            public void modify(SharedPreferences preferences, SharedPreferences.Editor editor) {
                editor.putString(key, value);
            }
        });
    }

    boolean getBoolean(Context context, String key, boolean defValue) {
        // The reference starts at defValue, so if the task sets nothing the default is returned.
        AtomicReference<Boolean> value = new AtomicReference<Boolean>(defValue);
        // run() is called directly, so the read finishes on this thread before value.get().
        new BooleanFromPrefsTask(this, value, context, key, defValue).run();
        return value.get();
    }

    void putBoolean(Context context, final String key, final boolean value) {
        update(context, new PreferencesEditor() {
            @Override
            public void modify(SharedPreferences preferences, SharedPreferences.Editor editor) {
                editor.putBoolean(key, value);
            }
        });
    }

    void update(Context context, PreferencesEditor editor) {
        // As in getBoolean, the task runs on the calling thread instead of being posted.
        new ApplyPrefsModifierTask(this, context, editor).run();
    }
}
