/*
 * Saves the given SettingsStore when the task runs.
 */
package com.apptimize;

class CleanupTask extends Completion {

    final SettingsStore settingsStore;

    CleanupTask(SettingsStore settingsStore) {
        this.settingsStore = settingsStore;
    }

    @Override
    public void run() {
        settingsStore.save();
    }
}
