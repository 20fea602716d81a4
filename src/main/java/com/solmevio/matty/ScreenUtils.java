package com.solmevio.matty;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The width a grid is laid out for: the screen's narrower side in pixels, so that its elements
 * keep their size when the screen turns.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Recomputed on each call from the current metrics.
     */
    static int getPreferredWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080 x 1920 screen gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * False while the screen's size is unknown.
     */
    static boolean hasPreferredWidth(Context context) {
        return getPreferredWidth(context) > 0;
    }
}
