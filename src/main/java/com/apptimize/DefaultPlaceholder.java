/*
 * A ComponentHost that renders and does nothing: applyTo ignores the visitor, createDrawable
 * yields null, and getName returns a label decoded once when the class loads.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * Element that draws nothing and ignores visitors.
 */
public class DefaultPlaceholder extends ComponentHost {
  private static final String label = decode("");

  public DefaultPlaceholder() {
    super(null);
  }

  @Override
  public void applyTo(Canvas visitor) {
  }

  @Override
  public Drawable createDrawable(ComponentHost parent) {
    return null;
  }

  @Override
  public String getName() {
    return label;
  }

  /**
   * Each char is XORed with key(i % 5), so the key repeats every five characters, and the result
   * is interned so equal labels share one instance.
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
    switch (i % 5) { case 0: return 18;
    case 1: return 80;
    case 2: return 55;
    case 3: return 22;
    }
    return 12;
  }
}
