/*
 * A stored setting that saves the ExperimentManager's version and writes a loaded value back into
 * it.
 */
package com.apptimize;

/**
 * Saves and restores the version of the last state an {@link ExperimentManager} applied.
 */
final class TimeSettingHandler extends StoredSetting<Long> {
    final ExperimentManager manager;

    TimeSettingHandler(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public String getKey() {
        return "";
    }

    @Override
    public Long getPayload() {
        return manager.version;
    }

    @Override
    public void handleResponse(Long value) {
        // A null value leaves the manager's version unchanged.
        if (value != null) {
            manager.version = value;
        }
    }
}
