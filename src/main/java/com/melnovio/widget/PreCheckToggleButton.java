/*
 * Toggle button that asks a PreCheckListener before changing state: a click toggles only when
 * onPreCheck returns true, and without a listener the normal click runs.
 */
package com.melnovio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

public class PreCheckToggleButton extends ToggleButton {

    private PreCheckListener listener;

    public PreCheckToggleButton(Context context) {
        super(context);
    }

    public PreCheckToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreCheckToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }



    @Override
    public boolean performClick() {
        if(listener==null) return super.performClick();
        if(listener.onPreCheck(this)){
            // With a listener, super.performClick is skipped, so the toggle happens only here and
            // any OnClickListener is not run; the click still counts as handled.
            toggle();
        }
        return true;
    }

    public interface PreCheckListener{
        boolean onPreCheck(View v);
    }

    public void setPreCheckListener(PreCheckListener listener) {
        this.listener = listener;
    }
}
