package com.melnovio.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Builds the app's toasts. Any duration other than {@link Toast#LENGTH_SHORT} (the flight screens
 * pass 2 for failures) shows for the long period.
 */
public class CustomToast {

    public static Toast makeCustomToast(Context context, String text, int style, int duration) {
        int length = duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        // The application context keeps the toast from holding on to the caller's activity.
        return Toast.makeText(context.getApplicationContext(), text, length);
    }
}
