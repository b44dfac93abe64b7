/*
 * Parses decimal text as a Long; text that is not a number, or null, makes Long.valueOf throw
 * NumberFormatException.
 */
package com.apptimize;

final class LongParser implements Parser<Long> {

    @Override
    public Long parse(final String value) {
        return Long.valueOf(value);
    }
}
