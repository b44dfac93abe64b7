/*
 * A HashMap that already holds two entries when it is constructed: code and attr, each under a key
 * from the class's strings table. The constructor arguments are also kept in final fields. Because
 * it is a HashMap, callers can still add entries or replace these two.
 */
package com.apptimize;

import java.util.HashMap;

class CodeAttributeMap extends HashMap<String, Object> {

  final AttributeContext outer;

  final String code;

  final String attr;

  CodeAttributeMap(AttributeContext outer, String code, String attr) {
    this.outer = outer;
    this.code = code;
    this.attr = attr;
    int inloop = Logger.mode;
    put(strings[1], code);
    put(strings[0], attr);
    if (inloop != 0)
      BaseTask.enabled = !BaseTask.enabled;
  }

  private static final String[] strings;
  static {
    String[] data = new String[2];
    data[0] = CodeAttributeMap.code("");
    data[1] = CodeAttributeMap.code("");
    strings = data;
  }


  /**
   * XORs each character with a key that cycles by position mod 5, then interns the result.
   */
  private static String code(String text) {
    char[] data = text.toCharArray();
    for (int j = 0; j < data.length; j++) {
      int key;
      switch (j % 5) {
        case 0:
          key = 99;
          break;
        case 1:
          key = 5;
          break;
        case 2:
          key = 37;
          break;
        case 3:
          key = 36;
          break;
        default:
          key = 52;
          break;
      }
      data[j] = (char) (data[j] ^ key);
    }
    return new String(data).intern();
  }
}
