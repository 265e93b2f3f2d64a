package com.melnovio.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Status bar of the flight screens with three indicators: the RC link, the battery and the SD
 * space. Each has an icon whose image level shows the state and a text with the raw value, shown
 * only while made visible (develop mode). Subclasses inflate their layout and assign every view
 * field in createContentView.
 */
public abstract class BaseStatusFragment extends Fragment {
    protected ViewGroup signalGroup;
    protected ViewGroup batteryGroup;
    protected ViewGroup sdSpaceGroup;
    protected TextView rcText;
    protected TextView batteryText;
    protected TextView sdSpaceText;
    protected ImageView rcIcon;
    protected ImageView batteryIcon;
    protected ImageView sdSpaceIcon;

    /**
     * Must inflate the layout and assign all nine view fields. The setters use them without null
     * checks, so calling a setter before onCreateView throws.
     */
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(inflater, container);
    }

    public void setRcIconLevel(int level) {
        rcIcon.setImageLevel(level);
    }

    public void setRcVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden text takes no space in the row.
        rcText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setRcText(int value) {
        // String.valueOf is needed because setText(int) would treat the number as a string
        // resource id.
        rcText.setText(String.valueOf(value));
    }

    public void setBatteryIconLevel(int level) {
        batteryIcon.setImageLevel(level);
    }

    public void setBatteryVisible(boolean visible) {
        batteryText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBatteryText(int value) {
        batteryText.setText(String.valueOf(value));
    }

    /**
     * Level 99 stands for an invalid reading.
     */
    public void setSdSpaceIconLevel(int level) {
        sdSpaceIcon.setImageLevel(level);
    }

    public void setSdSpaceVisible(boolean visible) {
        sdSpaceText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * -1 stands for an invalid reading and shows "--".
     */
    public void setSdSpaceText(long value) {
        // Only -1 is shown as "--". Any other negative value is shown as a number.
        sdSpaceText.setText(value == -1 ? "--" : String.valueOf(value));
    }
}
