/*
 * Reads screen size from the context's resources: a phone test by smallest width, and the current
 * width in pixels.
 */
package com.selberix.sdco;

import android.content.Context;

/** Screen size checks. */
final class ScreenUtils {

    /** True when the smallest screen width is under 600dp. */
    static boolean isPhone(Context context) {
        // smallestScreenWidthDp does not change with orientation, so a phone stays a phone when
        // rotated.
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /** The display width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
