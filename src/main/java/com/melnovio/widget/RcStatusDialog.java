package com.melnovio.widget;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.melnovio.airselfie2.R;
import com.melnovio.settings.AppSettings;

/**
 * Pre-flight check list shown when a flight screen opens. Ticking "don't show again" before
 * closing it turns the list off through AppSettings.
 */
public class RcStatusDialog {

    /**
     * The dialog takes half of the screen width in landscape and most of it in portrait.
     */
    public static void showRcStatus(final Activity activity, boolean landscape) {
        final Dialog dialog = new Dialog(activity);
        // Must come before setContentView, otherwise the window feature request throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rc_status);
        final CheckBox dontShow = dialog.findViewById(R.id.rc_status_dont_show);
        dialog.findViewById(R.id.rc_status_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The setting is saved only when OK is pressed with the box ticked. Back closes
                // the dialog without saving.
                if (dontShow.isChecked()) {
                    AppSettings.getInstance(activity).setRcCheckDontShow(true);
                }
                dialog.dismiss();
            }
        });
        // The size is set after show() so it applies to the window that is now showing.
        dialog.show();

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Integer division: 1920 px gives 960 in landscape, and 1080 px gives 900 in portrait.
        params.width = landscape ? metrics.widthPixels / 2 : metrics.widthPixels * 5 / 6;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
    }
}
