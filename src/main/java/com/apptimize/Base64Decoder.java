/*
 * Turns Base64 text into bytes, with bad input reported as an IOException.
 */
package com.apptimize;

import java.io.IOException;
import java.util.Base64;

/** Decodes the Base64 data of data URIs. */
class Base64Decoder {
    static byte[] decode(String data) throws IOException {
        try {
            // The basic decoder rejects characters outside the Base64 alphabet, line breaks
            // included, with IllegalArgumentException; that is rethrown as IOException so callers
            // handle one checked type.
            return Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
