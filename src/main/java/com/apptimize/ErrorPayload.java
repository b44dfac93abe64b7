/*
 * A HashMap holding an error code and a stack trace, both as final fields and as map entries under
 * two keys decoded when the class loads, together with the reporter passed in.
 */
package com.apptimize;

import java.util.HashMap;

class ErrorPayload extends HashMap<String, Object> {

  static private final String[] strings = { decode(""), decode("") };

  final String code;
  final String stackTrace;
  final ErrorReporter reporter;

  ErrorPayload(ErrorReporter reporter, String code, String stackTrace) {
    this.reporter = reporter;
    this.code = code;
    this.stackTrace = stackTrace;
    // Both entries are put during construction, so a new payload starts with just these two keys
    // and the field values mirror them.
    this.put(strings[0], code);
    this.put(strings[1], stackTrace);
  }
  
  /**
   * XORs each char with a key picked by its position modulo 5 and then interns the result;
   * position 7, for example, uses key(2).
   */
  static private String decode(String encoded) {
    char[] buffer = encoded.toCharArray();
    int i = 0;
    while (i < buffer.length) {
      buffer[i] = (char) (buffer[i] ^ key(i % 5));
      i++;
    }
    return new String(buffer).intern();
  }
  
  static private int key(int i) {
    switch(i % 5) {
      case 0:
        return 24;
      case 1:
        return 19;
      case 2:
        return 95;
      case 3:
        return 4;
    }
    
    return 63;
  }
}
