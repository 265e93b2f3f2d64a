package com.melnovio.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Status bar of the flight screens with three indicators: the RC link ("count"), the battery
 * ("percent") and the SD space ("time"). Each has an icon whose image level shows the state and a
 * text with the raw value, shown only while made visible (develop mode). Subclasses inflate their
 * layout and assign every view field in createContentView.
 */
public abstract class BaseStatusFragment extends Fragment {
    protected ViewGroup containerGroup;
    protected ViewGroup iconGroup;
    protected ViewGroup timeGroup;
    protected TextView countText;
    protected TextView percentText;
    protected TextView timeText;
    protected ImageView countIcon;
    protected ImageView percentIcon;
    protected ImageView timeIcon;

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(inflater, container);
    }

    public void setCountIconLevel(int level) {
        countIcon.setImageLevel(level);
    }

    public void setCountVisible(boolean visible) {
        countText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCountText(int value) {
        countText.setText(String.valueOf(value));
    }

    public void setPercentIconLevel(int level) {
        percentIcon.setImageLevel(level);
    }

    public void setPercentVisible(boolean visible) {
        percentText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setPercentText(int value) {
        percentText.setText(String.valueOf(value));
    }

    /**
     * Level 99 stands for an invalid reading.
     */
    public void setTimeIconLevel(int level) {
        timeIcon.setImageLevel(level);
    }

    public void setTimeVisible(boolean visible) {
        timeText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * -1 stands for an invalid reading and shows "--".
     */
    public void setTimeText(long value) {
        timeText.setText(value == -1 ? "--" : String.valueOf(value));
    }
}
