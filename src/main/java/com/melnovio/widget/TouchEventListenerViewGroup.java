/*
 * A FrameLayout whose interception of its children's touches is decided by an optional
 * InterceptListener; with none set, FrameLayout's default applies.
 */
package com.melnovio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchEventListenerViewGroup extends FrameLayout {

    private InterceptListener interceptListener;

    public TouchEventListenerViewGroup(Context context) {
        super(context);
    }

    public TouchEventListenerViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchEventListenerViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the gesture from the children and sends the rest of it to this
        // group's onTouchEvent. The listener's answer replaces the default rather than adding to
        // it.
        if (interceptListener != null) {
            return interceptListener.onIntercept(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setOnInterceptListener(InterceptListener listener) {
        interceptListener = listener;
    }

    public interface InterceptListener {

        public boolean onIntercept(MotionEvent event);
    }
}
