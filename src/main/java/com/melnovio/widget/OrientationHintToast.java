package com.melnovio.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovio.airselfie2.R;
import com.melnovio.settings.AppSettings;

/**
 * Tells which way the drone faces after the drone-face setting changed: face 0 is forward (away
 * from the pilot), face 1 is toward the pilot.
 */
public class OrientationHintToast {

    /**
     * In landscape the hint sits near the top, clear of the sticks; in portrait in the middle.
     */
    public static void showOrientationHint(Context context, boolean landscape) {
        // Any face other than 0 shows the toward-you text.
        int face = AppSettings.getInstance(context).getDroneFace();
        // The root is null because the toast, not a parent view, holds the layout.
        View view = LayoutInflater.from(context).inflate(R.layout.toast_orientation_hint, null);
        TextView text = view.findViewById(R.id.orientation_hint_text);
        text.setText(face == 0 ? R.string.widget_orientation_forward : R.string.widget_orientation_toward_you);

        // The application context keeps the toast from holding the caller's context.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        if (landscape) {
            // Offsets of 0 place the hint exactly at the gravity edge or centre.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }
}
