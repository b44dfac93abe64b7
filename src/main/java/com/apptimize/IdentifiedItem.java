/*
 * Single-accessor interface exposing a boxed Long id.
 */
package com.apptimize;

/** Something with an id (IdSet keeps it with the calling thread's id). */
interface IdentifiedItem {
    Long getId();
}
