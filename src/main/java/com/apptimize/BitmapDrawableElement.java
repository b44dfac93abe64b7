/*
 * Wraps one BitmapDrawable as a ComponentHost node, so the same drawable instance is both drawn
 * onto a Canvas visitor and handed out as the node's Drawable. The node's name comes from a static
 * label that is built once when the class loads.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapDrawableElement extends ComponentHost {

    /**
     * Set once in the constructor and never replaced, so getDrawable, applyTo and createDrawable
     * all use the same object.
     */
    private BitmapDrawable drawable;

    public BitmapDrawableElement(Host parent, BitmapDrawable drawable) {
        super(parent);
        this.drawable = drawable;
    }

    public BitmapDrawable getDrawable() {
        return drawable;
    }

    @Override
    public void applyTo(Canvas visitor) {
        visitor.draw(drawable);
    }

    @Override
    public Drawable createDrawable(ComponentHost elem) {
        return drawable;
    }

    @Override
    public String getName() {
        return label;
    }

    /** string resource for BitmapDrawableElement */
    static final String label;

    /** string resource decryptor for BitmapDrawableElement */
    private static String decrypt(String s) {
        // XORs each character with one of five keys chosen by its position modulo 5, so the key
        // pattern repeats every five characters. The result is interned, so equal strings share
        // one instance.
        char[] chars = s.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    static {
        // Runs at class load, before any getName call can read label.
        label = decrypt("");
    }
}
