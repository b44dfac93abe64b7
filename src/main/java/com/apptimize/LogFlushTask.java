/*
 * Runs as a TimerTask that flushes only while FileLogger.lastFlushTime is 0. Stamping the time
 * before flushing makes later ticks return at once until the time is set back to 0.
 */
package com.apptimize;

import java.util.TimerTask;

/** On each tick of the log's timer, flushes the session to the log once the timer was reset. */
class LogFlushTask extends TimerTask {
    @Override
    public void run() {
        if (FileLogger.lastFlushTime != 0L) {
            return;
        }
        FileLogger.lastFlushTime = System.currentTimeMillis();
        FileLogger.flushSession();
    }
}
