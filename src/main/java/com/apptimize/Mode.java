/*
 * Three-valued enum with no fields or behaviour of its own.
 */
package com.apptimize;

enum Mode {
    PLATFORM,
    IMPLICIT,
    ANY
}
