/*
 * A single-constant enum; PRIMARY is the only mode.
 */
package com.apptimize;

/**
 * Which database a store uses.
 */
public enum StorageMode {
    PRIMARY
}
