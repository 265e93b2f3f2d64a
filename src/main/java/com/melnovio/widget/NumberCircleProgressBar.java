/*
 * Draws a round progress indicator sized to the smaller of its padded width and height.
 * setProgress stores the clamped share, and onDraw turns it into a sweep angle. onMeasure supplies
 * a 64 dp default when the parent leaves the size open. The paints are created once and given
 * their stroke width and alpha anew on every draw, so a change of the enabled state shows on the
 * next frame.
 */
package com.melnovio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress indicator: a ring filled clockwise from the top to the progress share, with the
 * percentage in the middle. It is clickable, and drawn dimmed while disabled.
 */
public class NumberCircleProgressBar extends View {
    private static final int MAX = 100;

    private int progress = 0;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public NumberCircleProgressBar(Context context) {
        this(context, null);
    }

    public NumberCircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberCircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.argb(0x99, 0, 0, 0));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(Color.rgb(0x15, 0x7E, 0xFB));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Values outside 0-100 are clamped.
     */
    public void setProgress(int progress) {
        if (progress < 0) progress = 0;
        if (progress > MAX) progress = MAX;
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize takes this default when the spec is UNSPECIFIED, the smaller of it and the
        // bound under AT_MOST, and the given size under EXACTLY; at density 2 the default is 128
        // px.
        int defaultSize = (int) (64 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec),
                resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height);
        // A zero or negative padded size, as before layout or with padding larger than the view,
        // draws nothing.
        if (diameter <= 0) return;

        float stroke = diameter / 10f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // The radius reaches the middle of the progress stroke, so half the stroke lies on each
        // side and the ring stays inside the diameter: a 100 px diameter gives a stroke of 10 and
        // a radius of 45, the outer edge reaching 50.
        float radius = (diameter - stroke) / 2f;
        // Disabled drawing lowers the ring, arc and text to alpha 100 of 255, and the backdrop
        // from 0x99 to 0x44.
        int alpha = isEnabled() ? 255 : 100;

        backgroundPaint.setAlpha(isEnabled() ? 0x99 : 0x44);
        canvas.drawCircle(cx, cy, radius, backgroundPaint);

        ringPaint.setStrokeWidth(stroke / 3f);
        ringPaint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, radius, ringPaint);

        progressPaint.setStrokeWidth(stroke);
        progressPaint.setAlpha(alpha);
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The sweep starts at -90 degrees, the top, and runs clockwise; 360f makes the product a
        // float, so progress 25 gives 90 degrees and 100 a full circle.
        canvas.drawArc(arcBounds, -90f, 360f * progress / MAX, false, progressPaint);

        textPaint.setTextSize(diameter / 4f);
        textPaint.setAlpha(alpha);
        // Ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline below cy by half the glyph height, which centres the text vertically.
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(progress + "%", cx, baseline, textPaint);
    }
}
