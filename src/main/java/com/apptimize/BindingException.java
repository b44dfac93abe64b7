/*
 * A checked wrapper that keeps the underlying failure as its cause.
 */
package com.apptimize;

/** A property could not be read from or written to a view. */
class BindingException extends Exception {
    BindingException(Throwable cause) {
        super(cause);
    }
}
