package it.brasabex.guielementlibrary.utils;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Sizes and backgrounds of the views.
 */
public class DesignController {

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** A gradient from a darker shade of color to color itself, along orientation. */
    public static Drawable makeSelectorGradient(int color, GradientDrawable.Orientation orientation) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.7f;
        return new GradientDrawable(orientation, new int[]{Color.HSVToColor(Color.alpha(color), hsv), color});
    }
}
