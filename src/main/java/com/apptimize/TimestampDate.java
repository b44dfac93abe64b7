package com.apptimize;

import java.util.Date;

/** The date of a time in milliseconds. */
class TimestampDate extends Date {
    TimestampDate(Long millis) {
        super(millis);
    }
}
