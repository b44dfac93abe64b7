/*
 * Seven constants with no fields or methods; none carries data beyond its name and ordinal.
 */
package com.apptimize;

/** What kind of value a rule's operator compares. */
enum ValueType {
    SINGLE,
    LIST,
    SET,
    MAP,
    COMPOUND,
    CUSTOM,
    INVALID
}
