package uk.co.senab.photoview;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Small working replacement for PhotoViewAttacher of the image zoom library uk.co.senab.photoview,
 * written from its one caller. It keeps no zoom: it hands a tap on the ImageView to the view-tap
 * listener with the tap's position in the view, and a long press to the long-click listener,
 * through the view's own click, long-click and touch listeners; cleanup() takes them off again.
 */
public class PhotoViewAttacher {

    private ImageView imageView;
    private OnViewTapListener onViewTapListener;
    private View.OnLongClickListener onLongClickListener;
    private float lastX;
    private float lastY;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                lastX = event.getX();
                lastY = event.getY();
                // Not consumed: the view itself turns the touch into a click or a long click.
                return false;
            }
        });
        // A tap is passed on as soon as the view reports a click, whereas the library waits until
        // a double tap is ruled out.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onViewTapListener != null) {
                    onViewTapListener.onViewTap(v, lastX, lastY);
                }
            }
        });
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onLongClickListener != null && onLongClickListener.onLongClick(v);
            }
        });
    }

    /** Nothing is zoomed or moved, so a new drawable needs no fitting. */
    public void update() {
    }

    public void cleanup() {
        if (imageView != null) {
            imageView.setOnTouchListener(null);
            imageView.setOnClickListener(null);
            imageView.setOnLongClickListener(null);
            imageView = null;
        }
        onViewTapListener = null;
        onLongClickListener = null;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        onViewTapListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        onLongClickListener = listener;
    }

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }
}
