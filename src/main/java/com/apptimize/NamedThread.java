/*
 * Thread that takes its name and its runnable at construction.
 */
package com.apptimize;

class NamedThread extends Thread {
    NamedThread(Runnable runnable, String name) {
        super(runnable, name);
    }
}
