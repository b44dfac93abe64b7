/*
 * Checked exception that carries only a message, with no cause.
 */
package com.apptimize;

/** A configuration that cannot be read. */
class ConfigException extends Exception {
    ConfigException(String message) {
        super(message);
    }
}
