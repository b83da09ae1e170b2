// Stand-in for the AsymmetricGridView library's Utils (com.felipecsl.asymmetricgridview), which no
// registry serves: only the member the app calls.
package com.felipecsl.asymmetricgridview;

import android.content.Context;

public class Utils {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
