/*
 * Mutable holder pairing a setting's parser with its stored-setting task; both fields start null
 * and are set separately, so each getter returns null until its setter has run.
 */
package com.apptimize;

/**
 * A setting registered with a {@link SettingsStore}: its parser and the task that gives and takes its value.
 */
final class ValueInfo<T> {
    private Parser<T> parser;
    private StoredSetting<T> value;

    void setParser(Parser<T> parser) {
        this.parser = parser;
    }

    Parser<T> getParser() {
        return parser;
    }

    void value(StoredSetting<T> value) {
        this.value = value;
    }

    StoredSetting<T> value() {
        return value;
    }
}
