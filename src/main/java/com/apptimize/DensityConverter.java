/*
 * Converts integer pixel values to density-independent units and back with a display density
 * factor, rounding to the nearest whole number.
 */
package com.apptimize;

import android.content.res.Resources;

public class DensityConverter implements TypeAdapter<Number, Number>
{
    private float density;

    public DensityConverter(float density)
    {
        this.density = density;
    }

    public static DensityConverter fromDensity(Resources res)
    {
        return new DensityConverter(res.getDisplayMetrics().density);
    }

    public static DensityConverter fromScaledDensity(Resources res)
    {
        return new DensityConverter(res.getDisplayMetrics().scaledDensity);
    }

    @Override
    public Number convert(Number from)
    {
        // Truncates the input to int, divides it, then adds 0.5 before truncating again; at
        // density 2.0, 300 gives 150 and 301 gives (int) 151.0 = 151.
        return (int) (from.intValue() / density + 0.5f);
    }

    @Override
    public Number convertBack(Number from)
    {
        // Inverse of convert: at density 1.5, 7 gives (int) 11.0 = 11.
        return (int) (from.intValue() * density + 0.5f);
    }

    @Override
    public Class<Number> getType()
    {
        return Number.class;
    }

    @Override
    public Class<Number> getOutputType()
    {
        return Number.class;
    }


}
