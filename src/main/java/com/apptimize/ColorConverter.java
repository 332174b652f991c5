package com.apptimize;

import android.graphics.Color;

/**
 * Conversion routines between color components and Android color ints.
 */
public class ColorConverter extends ColorJsonConverter<Integer> {

    @Override
    protected Integer createColor(int r, int g, int b) {
        return Color.rgb(r, g, b);
    }

    /**
     * Convert a native color to an array of RGBA values.
     * @param nativeColor the color.
     * @return an integer array `[red, green, blue, alpha]`.
     */
    @Override
    protected int[] toRgbComponents(Integer nativeColor) {
        return new int[] { Color.red(nativeColor),
                Color.green(nativeColor),
                Color.blue(nativeColor),
                Color.alpha(nativeColor) };
    }

    @Override
    public Class<Integer> getValueType() {
        return Integer.class;
    }
}
