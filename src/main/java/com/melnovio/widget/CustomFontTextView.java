package com.melnovio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * TextView whose marquee scrolls at a set speed. TextView keeps the speed inside its private
 * marquee object, which it creates when the marquee first starts; the speed is handed to that
 * object on the next draw. Where the platform has no such field the default speed stays.
 */
public class CustomFontTextView extends TextView {
    private static final String TAG = "CustomFontTextView";

    /** Marquee speed in dp per second; 0 leaves the platform default. */
    private float marqueeSpeed = 0f;
    /** The marquee object that last received the speed. */
    private Object tunedMarquee;

    public CustomFontTextView(Context context) {
        super(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the marquee scroll speed in dp per second (TextView's own default is 30).
     */
    public void setMarqueeSpeed(float speed) {
        marqueeSpeed = speed;
        // Clearing this makes the next draw write the new speed even into the marquee object that
        // was already tuned.
        tunedMarquee = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Applied ahead of super.onDraw so that a marquee object already present has its speed set
        // before this frame draws.
        applyMarqueeSpeed();
        super.onDraw(canvas);
    }

    private void applyMarqueeSpeed() {
        if (marqueeSpeed <= 0f) return;
        try {
            Field marqueeField = TextView.class.getDeclaredField("mMarquee");
            marqueeField.setAccessible(true);
            Object marquee = marqueeField.get(this);
            // Nothing to do if the marquee has not started yet or already has this speed. This
            // avoids writing the field on every frame.
            if (marquee == null || marquee == tunedMarquee) return;
            Field speedField = marquee.getClass().getDeclaredField("mPixelsPerMs");
            speedField.setAccessible(true);
            float density = getResources().getDisplayMetrics().density;
            // Converts dp per second to pixels per millisecond. For example, 30 dp/s at density 2
            // gives 0.06 px/ms.
            speedField.setFloat(marquee, marqueeSpeed * density / 1000f);
            tunedMarquee = marquee;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "marquee speed not settable: " + e);
            // Resetting to 0 stops the reflection from being retried on every draw. A later
            // setMarqueeSpeed tries again.
            marqueeSpeed = 0f;
        }
    }
}
