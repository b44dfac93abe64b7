/*
 * Checked exception that carries only a message and no cause.
 */
package com.apptimize;

/** No type adapter fits a component or a value format. */
class ReflectionException extends Exception {
    ReflectionException(String message) {
        super(message);
    }
}
