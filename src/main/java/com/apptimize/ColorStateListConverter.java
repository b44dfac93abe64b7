/*
 * Converts between ColorStateList values and RGBA components for the ValueConverter base, reading
 * only the default color and building single-color lists.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.graphics.Color;

public class ColorStateListConverter extends ValueConverter<ColorStateList> {
    @Override
    protected int[] toRgbaArray(ColorStateList value) {
        boolean flag = TypeAdapters.flag;
        // Only the default color is read, so per-state colors are lost; 0x80FF0000 yields {255, 0,
        // 0, 128}.
        int color = value.getDefaultColor();
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int alpha = Color.alpha(color);
        int[] rgba = {red, green, blue, alpha};
        if (Completion.flag) {
            TypeAdapters.flag = !flag;
        }
        return rgba;
    }

    @Override
    protected ColorStateList fromRgb(int r, int g, int b) {
        // Color.rgb sets alpha to 255, so the resulting list is opaque and uses the one color for
        // all states.
        return ColorStateList.valueOf(Color.rgb(r, g, b));
    }

    @Override
    public Class<ColorStateList> getValueClass() {
        return ColorStateList.class;
    }
}
