/*
 * Compares the display's current width with its smaller side. A 1080 by 1920 display held upright
 * has both equal to 1080, so nothing changes. Turned to 1920 by 1080, the width exceeds 1080 and
 * columns are adjusted. A square display never adjusts.
 */
package com.bradatec.baraa;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures for layouts whose column counts are given for the screen held upright.
 */
public class ScreenUtils {

    /**
     * The width in pixels that a column count is meant for: the display's smaller side.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Columns are adjusted when the screen is wider than the reference width.
     */
    public static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels > getReferenceWidth(context);
    }
}
