/*
 * Maps GLOSA speed advice to fixed display colors and resolves color resources through
 * ContextCompat.
 */
package com.tallevio.cmobile.ui.utils;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.normetec.its.glosa.Glosa;

public class ColorUtils {

    private static final int GLOSA_STOP = Color.parseColor("#FF0000");
    private static final int GLOSA_SPEED = Color.parseColor("#2853FF");
    private static final int GLOSA_PASS = Color.parseColor("#00CC00");
    private static final int GLOSA_UNAVAILABLE = Color.parseColor("#E6E6E6");

    /**
     * Stop advice is red, speed advice blue, and pass or start advice green. Null and any other
     * advice get the light grey unavailable color.
     */
    public static int fromAdvice(Glosa.ADVICE advice) {
        if (advice == null)
            return GLOSA_UNAVAILABLE;

        switch (advice) {
            case STOP:
            case STOP_ENGINE:
                return GLOSA_STOP;
            case SPEED:
                return GLOSA_SPEED;
            case PASS:
            case START:
                return GLOSA_PASS;
            default:
                return GLOSA_UNAVAILABLE;
        }
    }

    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }
}
