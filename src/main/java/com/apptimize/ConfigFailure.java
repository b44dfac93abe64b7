/*
 * Subclass of ConfigException, so code that catches that type also catches this one.
 */
package com.apptimize;

/** A rule or metadata value that cannot be used. */
class ConfigFailure extends ConfigException {
    ConfigFailure(String message) {
        super(message);
    }
}
