/*
 * One method that returns the Database an implementation works with.
 */
package com.apptimize;

/**
 * Gives the database that a store reads from and writes to.
 */
public interface StoreHandle {
    Database getDatabase();
}
