/*
 * An empty interface; implementing it adds no methods to a type.
 */
package com.apptimize;

public interface Marker {
}
