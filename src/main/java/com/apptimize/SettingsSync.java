/*
 * Owns one BooleanFlags instance, created along with the object and replaceable.
 */
package com.apptimize;

/**
 * Holds the boolean settings that {@link SettingsSyncTask} saves and restores.
 */
final class SettingsSync {
    static final String TAG = SettingsSync.class.getSimpleName();

    BooleanFlags store = new BooleanFlags();
}
