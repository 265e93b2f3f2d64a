package com.melnovio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Attitude and heading indicator. Inside a dial, sky and ground meet at a horizon line that tilts
 * with the roll and moves with the pitch (both in degrees, 45 degrees of pitch reaching the dial's
 * edge); a fixed mark shows the aircraft. A pointer on the dial's rim and the figure below it show
 * the heading in degrees, 0 at the top, clockwise.
 */
public class FlightInfoView extends View {
    private static final float PITCH_AT_EDGE = 45f;

    private float pitch;
    private float roll;
    private float heading;

    private final Paint skyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint groundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final Path pointerPath = new Path();

    public FlightInfoView(Context context) {
        this(context, null);
    }

    public FlightInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlightInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        skyPaint.setColor(Color.rgb(0x3A, 0x8E, 0xE6));
        groundPaint.setColor(Color.rgb(0x8B, 0x5A, 0x2B));
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        markPaint.setColor(Color.YELLOW);
        markPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
        invalidate();
    }

    public void setRoll(float roll) {
        this.roll = roll;
        invalidate();
    }

    public void setHeading(float heading) {
        this.heading = heading;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // the dial above, the heading figure in the bottom fifth
        float radius = Math.min(width, height * 0.8f) / 2f * 0.75f;
        // Before layout, or when the padding leaves no space, nothing is drawn.
        if (radius <= 0) return;
        float cx = getPaddingLeft() + width / 2f;
        // The dial's centre sits at 0.4 of the height, the middle of the top 80%.
        float cy = getPaddingTop() + height * 0.4f;
        // Line widths scale with the dial: a radius of 150 gives a stroke of 7.5.
        float stroke = radius / 20f;

        // attitude: sky and ground inside the dial
        canvas.save();
        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        // The clip keeps the oversized ground rectangle and horizon line inside the dial.
        canvas.clipPath(clipPath);
        canvas.drawCircle(cx, cy, radius, skyPaint);
        // Rotating by -roll tilts the horizon against the roll, as seen from the aircraft.
        canvas.rotate(-roll, cx, cy);
        // Positive pitch moves the horizon down. Pitch 45 puts it at the dial's bottom edge, and
        // 22.5 puts it halfway.
        float horizonY = cy + radius * pitch / PITCH_AT_EDGE;
        // Extends 2 radii to each side and 3 below, so the rotated rectangle still covers the
        // dial's lower part at any roll.
        canvas.drawRect(cx - 2 * radius, horizonY, cx + 2 * radius, cy + 3 * radius, groundPaint);
        linePaint.setStrokeWidth(stroke);
        canvas.drawLine(cx - 2 * radius, horizonY, cx + 2 * radius, horizonY, linePaint);
        // Drops the rotation and clip so that the aircraft mark and rim stay level and unclipped.
        canvas.restore();

        // aircraft mark
        markPaint.setStrokeWidth(stroke * 1.5f);
        // Two wing lines leave a gap of radius/8 on each side of the centre circle.
        canvas.drawLine(cx - radius / 2f, cy, cx - radius / 8f, cy, markPaint);
        canvas.drawLine(cx + radius / 8f, cy, cx + radius / 2f, cy, markPaint);
        canvas.drawCircle(cx, cy, stroke, markPaint);

        // dial rim and heading pointer
        canvas.drawCircle(cx, cy, radius, linePaint);
        canvas.save();
        // A positive canvas rotation turns clockwise on screen, so heading 0 puts the pointer at
        // the top.
        canvas.rotate(heading, cx, cy);
        pointerPath.reset();
        // The tip sits one stroke outside the rim and the base five strokes out, six strokes wide.
        pointerPath.moveTo(cx, cy - radius - stroke);
        pointerPath.lineTo(cx - 3 * stroke, cy - radius - 5 * stroke);
        pointerPath.lineTo(cx + 3 * stroke, cy - radius - 5 * stroke);
        pointerPath.close();
        markPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(pointerPath, markPaint);
        // Restores STROKE, which the mark lines rely on in the next frame.
        markPaint.setStyle(Paint.Style.STROKE);
        canvas.restore();

        // Brings any heading into 0..359. For example, -90.4 gives -90 and then 270, and 725 gives
        // 5.
        int degrees = Math.round(heading) % 360;
        if (degrees < 0) degrees += 360;
        // Sized from the height so the figure fits the bottom fifth, with its baseline at 95%.
        textPaint.setTextSize(height * 0.12f);
        canvas.drawText(degrees + "\u00B0", cx, getPaddingTop() + height * 0.95f, textPaint);
    }
}
