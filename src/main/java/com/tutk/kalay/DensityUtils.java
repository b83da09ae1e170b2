package com.tutk.kalay;

import android.content.Context;

public class DensityUtils {

    /**
     * Density-independent pixels to pixels on this display, rounded.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
