/*
 * Looks up a color resource for the given context, converts it to HSV and returns only the hue,
 * which runs from 0 up to but not including 360 degrees.
 */
package de.calrovan.android.classifieds.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

public class ColorUtils {

    public static float colorToHue(Context context, int colorResId){
        float[] hsv = new float[3];
        Color.colorToHSV(ContextCompat.getColor(context, colorResId), hsv);
        return hsv[0];
    }

}
