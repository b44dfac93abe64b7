/*
 * An enum with just the two constants LOCAL and REMOTE.
 */
package com.apptimize;

/** Where an enrollment change came from: this process, or another process of the app. */
enum ChangeSource {
    LOCAL,
    REMOTE
}
