/*
 * Static helpers for the bytes and checksums: strict UTF-8 encoding and decoding, Adler-32
 * checksums over text forms that do not depend on map key order, and a check that arguments can be
 * serialized.
 */
package com.apptimize;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.Adler32;

/** Checksums and byte conversions of the state mirrored between processes and sent on the channel. */
final class Checks {
    private Checks() {
    }

    static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * REPORT makes malformed bytes throw a CharacterCodingException, which is an IOException,
     * instead of being replaced, so a corrupt payload becomes an error.
     */
    static String decode(byte[] bytes) throws IOException {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
    }

    /** The bytes of a set in an order that does not depend on the set's iteration order. */
    static byte[] toBytes(Set<?> values) {
        // Values are compared as text, so {b, a} and {a, b} both give [a, b], and values with the
        // same text collapse into one.
        TreeSet<String> sorted = new TreeSet<>();
        for (Object value : values) {
            sorted.add(String.valueOf(value));
        }
        return encode(sorted.toString());
    }

    static void update(Adler32 checksum, byte[] bytes) {
        checksum.update(bytes, 0, bytes.length);
    }

    /** Arguments sent to another process must be serializable. */
    static void checkArguments(Object[] args) {
        // A null array passes, and null elements pass too.
        if (args == null) {
            return;
        }
        for (Object arg : args) {
            if (arg != null && !(arg instanceof Serializable)) {
                // Only the class name goes into the message, not the value itself.
                throw new IllegalArgumentException(arg.getClass().getName());
            }
        }
    }

    static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    static long checksum(Map<?, ?> values) {
        // The Adler-32 value is 32 bits wide, so it fits in the low half of the long.
        Adler32 checksum = new Adler32();
        update(checksum, encode(String.valueOf(canonical(values))));
        return checksum.getValue();
    }

    /** Maps with their keys sorted, all the way down, so that equal contents give equal text. */
    private static Object canonical(Object value) {
        // Keys become strings, so keys 1 and "1" fall into one entry, and the one seen later
        // replaces the other.
        if (value instanceof Map) {
            TreeMap<String, Object> sorted = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                sorted.put(String.valueOf(entry.getKey()), canonical(entry.getValue()));
            }
            return sorted;
        }
        if (value instanceof Collection) {
            // Collections keep their iteration order, so [1, 2] and [2, 1] give different text and
            // different checksums.
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(canonical(item));
            }
            return list;
        }
        // Other values are left as they are and reach the text through their toString.
        return value;
    }
}
