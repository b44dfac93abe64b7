/*
 * A checked exception, with only a message, for values an adapter cannot convert.
 */
package com.apptimize;

/** A value could not be converted by its type adapter. */
class TypeException extends Exception {
    TypeException(String message) {
        super(message);
    }
}
