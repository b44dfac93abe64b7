/*
 * Checked exception that only wraps its cause.
 */
package com.apptimize;

/** A drawable could not be converted to JSON. */
class ConversionException extends Exception {
    ConversionException(Throwable cause) {
        super(cause);
    }
}
