/*
 * Converts dp to pixels with rounding, so 10dp at density 1.5 gives 15.
 */
package com.melnovio.util;

import android.content.Context;

public class DisplayUtil {

    public static int dpToPx(Context context, float dp) {
        return (int)(context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }
}
