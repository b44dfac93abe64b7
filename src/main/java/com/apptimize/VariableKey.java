/*
 * Plain enum; a variable event writes one of these constants as its variable's type.
 */
package com.apptimize;

/**
 * The types of dynamic variables.
 */
public enum VariableKey {
    STRING,
    BOOLEAN,
    INTEGER,
    DOUBLE,
    ARRAY
}
