/*
 * Two hooks around an activity callback; only begin is told which listener runs.
 */
package com.apptimize;

/** Told when an activity callback starts and ends. */
interface CallbackTrace {
    void begin(BaseActivityListener listener);

    void end();
}
