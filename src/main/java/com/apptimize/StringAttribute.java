/*
 * A Variant that carries one string value, returned by both getValue and getName. writeJson adds
 * that value to the parent's JSON under a key from the strings table, and getType returns another
 * fixed entry from the same table.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class StringAttribute extends Variant {

  private final String attributeValue;

  public StringAttribute(final String key, final String attributeValue,
                         final boolean shouldTrack, final Audience audience, final Schedule schedule) {
    super(key, shouldTrack, audience, schedule);
    this.attributeValue = attributeValue;
  }

  @Override
  public String getName() {
    return getValue();
  }

  @Override
  protected void writeJson(final JSONObject json) throws JSONException {
    super.writeJson(json);
    json.put(strings[0], attributeValue);
  }

  @Override
  public String getType() {
    return strings[1];
  }

  private static final String[] strings;
  static {
    String[] data = new String[2];
    data[0] = StringAttribute.code("");
    data[1] = StringAttribute.code("");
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
          key = 108;
          break;
        case 1:
          key = 23;
          break;
        case 2:
          key = 42;
          break;
        case 3:
          key = 40;
          break;
        default:
          key = 29;
          break;
      }
      data[j] = (char) (data[j] ^ key);
    }
    return new String(data).intern();
  }

  public String getValue() {
    return attributeValue;
  }
}
