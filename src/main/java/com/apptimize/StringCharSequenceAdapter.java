/*
 * Converts CharSequence values to String for the adapter registry, mapping null to an empty
 * string. Converting back returns the String itself, which is already a CharSequence.
 */
package com.apptimize;

public class StringCharSequenceAdapter implements TypeAdapter<String, CharSequence> {
    @Override
    public String convert(CharSequence from) {
        return (from == null) ? "" : from.toString();
    }

    @Override
    public CharSequence convertBack(String to) {
        return to;
    }

    @Override
    public Class<String> getOutputType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getType() {
        return CharSequence.class;
    }
}
