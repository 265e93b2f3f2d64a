package com.melnovio.widget;

import android.content.Context;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * BottomNavigationView with label sizes settable in sp and selection by position.
 */
public class BottomNavigationViewEx extends BottomNavigationView {

    public BottomNavigationViewEx(Context context) {
        super(context);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Text size in sp of the labels of unselected items.
     */
    public void setSmallTextSize(float sp) {
        // smallLabel and largeLabel are the design library's label views inside each item view.
        setLabelTextSize(android.support.design.R.id.smallLabel, sp);
    }

    /**
     * Text size in sp of the label of the selected item.
     */
    public void setLargeTextSize(float sp) {
        setLabelTextSize(android.support.design.R.id.largeLabel, sp);
    }

    /**
     * Selects the item at the position the way a tap does, so the item-selected listener runs,
     * even for the item that is already selected.
     */
    public void setCurrentItem(int index) {
        Menu menu = getMenu();
        // The index must lie between 0 and the menu size minus one, or getItem throws.
        setSelectedItemId(menu.getItem(index).getItemId());
    }

    private void setLabelTextSize(int labelId, float sp) {
        // The first child is the menu view holding one item view per menu item.
        ViewGroup menuView = (ViewGroup) getChildAt(0);
        // Only the item views that exist now are changed. Items added to the menu later keep the
        // default size.
        for (int i = 0; i < menuView.getChildCount(); i++) {
            View label = menuView.getChildAt(i).findViewById(labelId);
            // Items without such a label, or with a label that is not a TextView, are skipped.
            if (label instanceof TextView) {
                ((TextView) label).setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            }
        }
    }
}
