/*
 * Modal prompt that reports a yes or no answer to one ConfirmListener. Finishing the slide gives
 * true, while the cancel button or cancelling the dialog gives false. A title and message can
 * replace the layout's text, and a custom layout can replace the default one.
 */
package com.melnovio.airselfie2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melnovio.widget.SlideView;

/**
 * a dialog that asks the user to confirm by sliding.
 */
public class SlideConfirmDialog extends Dialog implements
        DialogInterface.OnCancelListener, View.OnClickListener, SlideView.SlideListener {
    /**
     * Three opaque colors, light grey between two whites, used for the slider's appearance.
     */
    private static final int[] gradientColors = new int[]{Color.argb(255, 255, 255, 255),
            Color.argb(255, 225, 225, 225), Color.argb(255, 255, 255, 255)};

    private ConfirmListener listener;

    public SlideConfirmDialog(Context context, int layoutResId, String title, String message) {
        super(context);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(true);

        // Zero means no custom layout, so rc_confirm_dialog is used. A custom layout needs the
        // same confirm_slider and cancel_button ids, since both are used below without a null
        // check.
        if (layoutResId == 0) {
            this.setContentView(R.layout.rc_confirm_dialog);
        } else {
            this.setContentView(layoutResId);
        }

        // A null title or message keeps whatever text the layout already has.
        if (title != null) {
            ((TextView) findViewById(R.id.title)).setText(title);
        }
        if (message != null) {
            ((TextView) findViewById(R.id.message)).setText(message);
        }

        SlideView slider = (SlideView) findViewById(R.id.confirm_slider);
        Button cancel = (Button) findViewById(R.id.cancel_button);

        slider.updateAppearance(null, 0, gradientColors);

        slider.setSlideListener(this);
        cancel.setOnClickListener(this);
        this.setOnCancelListener(this);
    }

    @Override
    public void onSlideFinished() {
        if (listener != null)
            listener.onConfirmResult(this, true);
        // dismiss() does not trigger the cancel listener, so the listener hears only true on this
        // path.
        this.dismiss();
    }

    /**
     * set the confirm result listener.
     *
     * @param listener listener.
     */
    public void setConfirmListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached by the back key, since the dialog is cancelable; cancelling closes the dialog,
        // so no dismiss is needed here.
        if (listener != null)
            listener.onConfirmResult(this, false);
    }

    @Override
    public void onClick(View v) {
        // The cancel button reports false and then dismisses, which does not invoke onCancel, so
        // false is reported only once.
        if (listener != null)
            listener.onConfirmResult(this, false);
        this.dismiss();
    }

    public interface ConfirmListener {
        /**
         * called when get user's confirmation result.
         *
         * @param dialog    current dialog.
         * @param confirmed true means user has confirmed something, otherwise, not.
         */
        void onConfirmResult(Dialog dialog, boolean confirmed);
    }
}
