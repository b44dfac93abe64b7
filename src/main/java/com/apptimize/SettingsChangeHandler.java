/*
 * Overrides the key and reports the stored entry as removed; saving and restoring are inherited
 * unchanged from SettingsLoadHandler.
 */
package com.apptimize;

/**
 * Restores the experiment state of an {@link ExperimentManager} from the older store; the older store is deleted on
 * the next save.
 */
final class SettingsChangeHandler extends SettingsLoadHandler {

    SettingsChangeHandler(ExperimentManager manager, ClientConfig config) {
        super(manager, config);
    }

    @Override
    public String getKey() {
        return "";
    }

    @Override
    public boolean isRemoved() {
        return true;
    }
}
