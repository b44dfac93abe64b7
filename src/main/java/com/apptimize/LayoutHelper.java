/*
 * Registers a LinearLayout view handler with a ViewPropertyRegistry; the handler is built from a
 * name decoded when the class loads and from the type that TypeResolver resolves for an
 * OrientationAccessor.
 */
package com.apptimize;

import android.widget.LinearLayout;

public class LayoutHelper {
  private static final String bindingName = decode("");
  static final String TAG = LayoutHelper.class.getSimpleName();

  public static void attachLayout(ViewPropertyRegistry registry) {
    // A new handler and a new accessor are created on every call and handed to the registry.
    ViewHandler viewCreator = BindingFactory.create(bindingName, TypeResolver.resolve(new OrientationAccessor()), LinearLayout.class);
    registry.register(viewCreator);
  }

  /**
   * Each char is XORed with a key chosen by its position modulo 5, and the result is interned.
   */
  private static String decode(String encoded) {
    char[] buffer = encoded.toCharArray();
    int i = 0;
    while (i < buffer.length) {
      buffer[i] = (char) (buffer[i] ^ key(i % 5));
      i++;
    }
    return new String(buffer).intern();
  }

  private static int key(int i) {
    switch (i % 5) { case 0: return 123;
    case 1: return 34;
    case 2: return 65;
    case 3: return 15;
    }
    return 43;
  }
}
