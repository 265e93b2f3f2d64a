/*
 * Grid cell that inflates the gallery item layout into itself and implements Checkable, so a
 * GridView in multiple-choice mode shows or hides the cell's check image by calling setChecked.
 */
package com.melnovio.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melnovio.airselfie2.R;

public class GalleryItemView extends RelativeLayout implements Checkable {
    private ImageView checkImage;
    private boolean checked;

    public GalleryItemView(Context context) {
        this(context, null, 0);
    }

    public GalleryItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.gallery_item, this);

        checkImage = (ImageView) findViewById(R.id.image_check);
        // Cells start unchecked; the grid sets the real state when it binds a checked position.
        checked = false;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Visibility follows the flag on every call, so a recycled cell cannot keep a stale check
        // mark.
        checkImage.setVisibility(checked ? VISIBLE : INVISIBLE);
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
