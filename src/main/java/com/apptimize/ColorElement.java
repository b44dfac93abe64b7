/*
 * A component that holds a single color int. When asked for a drawable it returns a new
 * ColorDrawable of that color. It reports a name computed once in the static block, which
 * ComponentHost.accept uses as the key for looking up its type adapter. applyTo does nothing.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * Component that draws a solid color.
 */
public class ColorElement extends ComponentHost {
    private int color;
    /**
     * Shared by every instance, so every ColorElement resolves to the same adapter in a
     * TypeRegistry.
     */
    static final String name;

    static {
        // Each character is XORed with a key chosen by its position modulo 5, and the interned
        // result becomes name.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        int limit = length;
        char[] buffer = chars;
        int state;
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] work = buffer;
                int at = pos;
                while (true) {
                    char ch = work[at];
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 100;
                            break;
                        case 1:
                            key = 68;
                            break;
                        case 2:
                            key = 53;
                            break;
                        case 3:
                            key = 88;
                            break;
                        default:
                            key = 92;
                            break;
                    }
                    work[at] = (char) (ch ^ key);
                    pos++;
                    if ((limit = limit) != 0) {
                        break;
                    }
                    work = buffer;
                    at = limit;
                }
                state = 1;
                continue;
            }
            if ((limit = limit) <= pos) {
                String value = new String(buffer).intern();
                int end = limit;
                name = value;
                break;
            }
            state = 0;
        }
    }

    public ColorElement(Host host, int color) {
        super(host);
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    @Override
    public void applyTo(Canvas canvas) {
    }

    @Override
    public Drawable createDrawable(ComponentHost parent) {
        // A new drawable is built on every call. resolveDrawable in the base class then passes it
        // to the host's decorate step.
        return new ColorDrawable(color);
    }

    @Override
    public String getName() {
        return name;
    }
}
