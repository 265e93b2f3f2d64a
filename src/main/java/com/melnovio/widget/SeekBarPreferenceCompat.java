/*
 * Integer preference edited in a dialog with a seek bar between min and max. The attributes give
 * the range, whether the number is shown, and a default from android:defaultValue or the range
 * midpoint, and the stored value is loaded at construction. SeekBarDialogFragment maps the bar's
 * zero-based progress to min plus progress and shows the live number. On a positive close it
 * passes the new value to the change listener and, unless it is vetoed, stores it through
 * setCurrentValue.
 */
package com.melnovio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnovio.airselfie2.R;

public class SeekBarPreferenceCompat extends DialogPreference{


    private int defaultValue;
    private int value;

    private int max;
    private int min;
    private boolean showValue;

    public SeekBarPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.com_dalrorio_widget_SeekBarPreference);
        max = array.getInteger(R.styleable.com_dalrorio_widget_SeekBarPreference_maxValue, 100);
        min = array.getInteger(R.styleable.com_dalrorio_widget_SeekBarPreference_minValue, 0);
        // Any nonzero integer turns the number display on.
        showValue = array.getInteger(R.styleable.com_dalrorio_widget_SeekBarPreference_showValue, 0) != 0;
        array.recycle();
        // Without android:defaultValue the default is the integer midpoint: min 0 and max 100 give
        // 50, and min 0 and max 5 give 2.
        defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", (max + min) / 2);
        value = getPersistedInt(defaultValue);
    }

    void setCurrentValue(int newValue) {
        // Persisting and notifying happen only when the value actually changes.
        if (newValue != value) {
            value = newValue;
            persistInt(newValue);
            notifyChanged();
        }
    }

    public static class SeekBarDialogFragment extends android.support.v7.preference.PreferenceDialogFragmentCompat implements SeekBar.OnSeekBarChangeListener {
        private SeekBar seekBar;
        private TextView valueText;

        public static SeekBarDialogFragment newInstance(String key) {
            SeekBarDialogFragment fragment = new SeekBarDialogFragment();
            Bundle args = new Bundle(1);
            // The base dialog fragment finds its preference through this key in getPreference.
            args.putString("key", key);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected View onCreateDialogView(Context context) {
            View view = super.onCreateDialogView(context);
            SeekBarPreferenceCompat preference = getSeekBarPreference();
            TextView messageText = view.findViewById(android.support.design.R.id.message);
            messageText.setText(preference.getDialogMessage());
            seekBar = view.findViewById(R.id.seekbar);
            // The bar runs from 0 to max - min and is offset by min: with min 10, max 50 and value
            // 30 it gets max 40 and progress 20.
            seekBar.setMax(preference.max - preference.min);
            seekBar.setProgress(preference.value - preference.min);
            seekBar.setOnSeekBarChangeListener(this);
            valueText = view.findViewById(R.id.value);
            valueText.setText(Integer.toString(preference.value));
            // The number is still updated while hidden.
            if (!preference.showValue) {
                valueText.setVisibility(View.GONE);
            }
            return view;

        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            SeekBarPreferenceCompat preference = getSeekBarPreference();
            if (preference == null) return;
            if (positiveResult) {
                int newValue = preference.min + seekBar.getProgress();
                // A change listener returning false keeps the old value.
                if (preference.callChangeListener(newValue)) {
                    preference.setCurrentValue(newValue);
                }
            }
        }

        SeekBarPreferenceCompat getSeekBarPreference() {
            return (SeekBarPreferenceCompat) getPreference();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            SeekBarPreferenceCompat preference = getSeekBarPreference();
            if (preference == null) return;
            if (valueText != null) {
                // Shows the value the bar would save, min plus progress.
                valueText.setText(Integer.toString(preference.min + progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }


    }


}
