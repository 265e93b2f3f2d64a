/*
 * Draws a slide-to-confirm control: a slider bitmap dragged rightwards over a text label whose
 * colour gradient shimmers, with the label fading as the slider moves. The constructor reads sizes
 * and images from the SlideView attributes and starts a handler loop that shifts the text gradient
 * every 50 ms. Touches that start in the strip set by layoutSlider move sliderOffset, and on
 * release slideTo animates it either back to zero or out to slidableLength. Only the full slide
 * calls SlideListener.onSlideFinished and vibrates. When the label is wider than the view, onDraw
 * starts a second handler message that scrolls the text back and forth.
 */
package com.melnovio.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.melnovio.airselfie2.R;

import java.util.Arrays;

public class SlideView extends View {

    /**
     * Stops for the three mask colours: by default the first two are the same grey, so grey fills
     * the first 60% of each gradient run and blends into green over the last 40%.
     */
    private static final float[] gradientStops = {0.0f, .6f, 1.0f};
    private int sliderResId = -1;
    private String maskText;
    private int textX;
    private int textY;
    private Paint textPaint;
    private Rect sliderRect;
    private int sliderMarginLeft;
    private int sliderMarginTop;
    private Bitmap sliderBitmap;
    private float downX;
    private float downY;
    private float lastX;
    /**
     * Pixels the slider is drawn right of sliderMarginLeft; set by the drag in onTouchEvent and by
     * slideAnimator, and kept between 0 and slidableLength.
     */
    private float sliderOffset;
    /**
     * Farthest the slider can be dragged, in pixels; half of it is the gradient width, and the
     * shimmer offset wraps once it passes this value.
     */
    private int slidableLength;
    /**
     * Drag distance beyond which a release finishes the slide whatever its speed.
     */
    private int effectiveLength;
    private VelocityTracker velocityTracker;
    private int maxFlingVelocity;
    private ValueAnimator slideAnimator;
    private Interpolator interpolator;
    private int maskTextMarginLeft;
    private int[] gradientColors;
    private float density;
    private LinearGradient gradient;
    private Matrix gradientMatrix;
    private Rect tmpRect = new Rect();
    /**
     * Horizontal shift of the text gradient, stepped by message 1 and wrapped to 0 after it passes
     * slidableLength.
     */
    private int marqueeOffset;
    private boolean textOverflowing = false;
    /**
     * How far the overflowing text is scrolled left, in pixels; reset to 0 when the text fits
     * again.
     */
    private int scrollOffset;
    private boolean scrollingBack = false;
    /**
     * Set by message 2 and consumed by the next onDraw, so the scroll advances one 10 px step per
     * drawn tick, whatever the frame rate.
     */
    private boolean scrollTick = false;
    /**
     * Vibrator pattern in milliseconds, alternating off and on: wait 100, vibrate 10, wait 100,
     * vibrate 80; the call passes repeat index -1, so it plays once.
     */
    private long[] vibratePattern = {100, 10, 100, 80};
    private Vibrator vibrator;
    private Handler handler;
    // Message 1 moves the mask gradient, message 2 advances the overflowing text scroll
    private Handler.Callback marqueeCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1: {
                    if (isInEditMode()) {
                        return true;
                    }
                    gradientMatrix.setTranslate(marqueeOffset, 0);
                    gradient.setLocalMatrix(gradientMatrix);
                    invalidate();
                    // At density 2 the gradient moves 10 px per 50 ms tick; the compound
                    // assignment truncates the float result back into the int field.
                    marqueeOffset += 5f * density;
                    if (marqueeOffset > slidableLength) {
                        marqueeOffset = 0;
                    }
                    // This re-posts itself, so the shimmer runs until message 1 is removed, which
                    // happens on ACTION_DOWN and when the view leaves its window.
                    handler.sendEmptyMessageDelayed(1, 50);
                    break;
                }
                case 2: {
                    scrollTick = true;
                    // Re-posts itself like message 1 but only sets a flag, so the scroll step
                    // happens when something else redraws, such as the shimmer's invalidate.
                    handler.sendEmptyMessageDelayed(2, 50);
                    break;
                }
            }
            return true;
        }
    };
    /**
     * Release speed in pixels per second above which the slide finishes; slideTo also uses it as
     * the minimum animation speed.
     */
    private float effectiveVelocity;
    private SlideListener slideListener;
    private Paint strokePaint;

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        if (!isInEditMode()) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        interpolator = new AccelerateDecelerateInterpolator();
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SlideView);

        maskText = a.getString(R.styleable.SlideView_maskText);
        if (maskText == null) {
            maskText = "Loading...";
        }
        sliderResId = a.getResourceId(R.styleable.SlideView_slider, -1);
        final int textSize = a.getDimensionPixelSize(R.styleable.SlideView_maskTextSize,
                getResources().getDimensionPixelSize(R.dimen.mask_text_size));
        maskTextMarginLeft = a.getDimensionPixelSize(R.styleable.SlideView_maskTextMarginLeft,
                getResources().getDimensionPixelSize(R.dimen.mask_text_margin_left));
        if (sliderResId == -1) {
            sliderResId = R.drawable.slider_green;
        }
        sliderBitmap = BitmapFactory.decodeResource(getResources(), sliderResId);
        sliderMarginLeft = a.getDimensionPixelSize(R.styleable.SlideView_sliderMarginLeft,
                getResources().getDimensionPixelSize(R.dimen.slider_margin_left));
        sliderMarginTop = a.getDimensionPixelSize(R.styleable.SlideView_sliderMarginTop,
                getResources().getDimensionPixelSize(R.dimen.slider_margin_top));
        // Provisional touch area at the slider's margins; layoutSlider replaces it once the view
        // is measured.
        sliderRect = new Rect(sliderMarginLeft, sliderMarginTop, sliderMarginLeft + sliderBitmap.getWidth(), sliderMarginTop + sliderBitmap.getHeight());
        slidableLength = a.getDimensionPixelSize(R.styleable.SlideView_slidableLength,
                getResources().getDimensionPixelSize(R.dimen.slidable_length));
        effectiveLength = a.getDimensionPixelSize(R.styleable.SlideView_effectiveLength,
                getResources().getDimensionPixelSize(R.dimen.effective_length));
        effectiveVelocity = a.getDimensionPixelSize(R.styleable.SlideView_effectiveVelocity,
                getResources().getDimensionPixelSize(R.dimen.effective_velocity));
        a.recycle();

        if (gradientColors == null) {
            gradientColors = new int[3];
            gradientColors[0] = Color.argb(255, 220, 220, 220);
            gradientColors[1] = Color.argb(255, 220, 220, 220);
            gradientColors[2] = Color.argb(255, 0, 207, 151);
            // The gradient spans half of slidableLength and MIRROR repeats it reflected, so the
            // text shows alternating grey-to-green bands that the shimmer slides sideways.
            gradient = new LinearGradient(0, 0, slidableLength >> 1, 0, gradientColors, gradientStops, Shader.TileMode.MIRROR);
        }
        marqueeOffset = 0;

        textPaint = new Paint();
        gradientMatrix = new Matrix();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);

        strokePaint = new Paint();
        strokePaint.setColor(0xffff0000);
        strokePaint.setStyle(Paint.Style.STROKE);

        handler = new Handler(marqueeCallback);
        // First shimmer tick; onAttachedToWindow posts another only if this one is no longer
        // pending.
        handler.sendEmptyMessageDelayed(1, 50);
    }

    public SlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs);
    }

    /**
     * Centres the slider vertically in the measured height and turns the touch area into a
     * full-height strip from the left edge to 50 px past the slider's right side. onTouchEvent
     * drives the slider only for gestures that start inside this strip.
     */
    private void layoutSlider() {
        sliderMarginTop = (getMeasuredHeight() - sliderBitmap.getHeight()) / 2;
        sliderRect = new Rect(0, 0, sliderMarginLeft + sliderBitmap.getWidth() + 50, getMeasuredHeight());
    }

    /**
     * Animates sliderOffset from startValue to endValue and fades the text the same way a drag
     * does. The speed is at least effectiveVelocity, so a slow or leftward (negative) release
     * still moves: 300 px at a clamped 1000 px/s gives a 300 ms duration. With delayExit, the end
     * of the animation notifies the listener and vibrates.
     */
    private void slideTo(float startValue, float endValue, float velocity, final boolean delayExit) {
        velocity = velocity < effectiveVelocity ? effectiveVelocity : velocity;
        final int duration = (int) (Math.abs(endValue - startValue) * 1000 / velocity);
        slideAnimator = ValueAnimator.ofFloat(startValue, endValue);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                sliderOffset = (Float) valueAnimator.getAnimatedValue();
                // At density 2 the alpha reaches 0 at 170 px out: 255 - 170 * 3 / 2 = 0.
                final int textAlpha = (int) (255 - sliderOffset * 3 / density);
                // Alphas of 1 or less, including negative ones past the fade point, are clamped to
                // 0.
                if (textAlpha > 1) {
                    textPaint.setAlpha(textAlpha);
                } else {
                    textPaint.setAlpha(0);
                }
                invalidate();
            }
        });
        slideAnimator.setDuration(duration);
        slideAnimator.setInterpolator(interpolator);
        if (delayExit) {
            slideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The vibration is tied to the listener: with no listener set, a finished
                    // slide neither notifies nor vibrates.
                    if (slideListener != null) {
                        slideListener.onSlideFinished();
                        if (!isInEditMode()) {
                            // vibrator is only fetched outside edit mode, hence the same guard
                            // here.
                            vibrator.vibrate(vibratePattern, -1);
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        }
        slideAnimator.start();
    }

    /**
     * Lazily obtains a VelocityTracker for the current gesture; recycleVelocityTracker returns it
     * after release, so the next ACTION_DOWN starts a fresh one.
     */
    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Changes the label, the slider image and the gradient colours. A null tip, a zero resource id
     * or null colours leave that part unchanged, and only an actual change triggers a redraw.
     * maskColors is compared by content and then kept by reference; it needs three entries to pair
     * with gradientStops.
     */
    public void updateAppearance(String tip, int sliderResId, int[] maskColors) {
        boolean updateAll = false;
        if (tip != null && !tip.equals(maskText)) {
            maskText = tip;
            updateAll = true;
        }
        if (sliderResId != 0 && sliderResId != this.sliderResId) {
            this.sliderResId = sliderResId;
            sliderBitmap = BitmapFactory.decodeResource(getResources(), sliderResId);
            // A new bitmap can have a different size, so its centring and touch strip are
            // recomputed.
            layoutSlider();
            updateAll = true;
        }
        if (maskColors != null && !Arrays.equals(maskColors, gradientColors)) {
            gradientColors = maskColors;
            gradient = new LinearGradient(0, 0, slidableLength >> 1, 0, gradientColors, gradientStops, Shader.TileMode.MIRROR);
            updateAll = true;
        }
        if (updateAll) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isInEditMode()) {
            // The shader is set on every draw, so a gradient replaced by updateAppearance takes
            // effect; in edit mode the text is drawn with the plain paint.
            textPaint.setShader(gradient);
        }
        final float textWidth = textPaint.measureText(maskText);
        // Compared with the state from the previous frame, so the scroll message is started or
        // stopped only when overflow flips.
        final boolean overflowing = textX + textWidth > getWidth();
        boolean textStateChanged;
        if (overflowing != textOverflowing) {
            textOverflowing = overflowing;
            textStateChanged = true;
        } else {
            textStateChanged = false;
        }
        int bound = 0, textOffset = 0;
        if (overflowing) {
            // How far the text runs past the right edge. For example, text ending 30 px beyond the
            // width gives bound 30, and the offset steps 0, 10, 20, 30, then back down to 0.
            bound = (int) (textX + textWidth - getWidth());
            textOffset = scrollOffset;
            canvas.save();
            // Shifting the canvas left by the offset and clipping to the shifted window keeps the
            // visible text between textX and the right edge, so it scrolls inside that window and
            // not over the slider area.
            canvas.translate(-textOffset, 0);
            canvas.clipRect(textX + textOffset, 0, getWidth() + textOffset, getHeight());
            if (scrollTick) {
                // Direction reverses at bound and turns forward again at 0.
                if (textOffset >= bound) {
                    scrollingBack = true;
                } else if (textOffset <= 0) {
                    scrollingBack = false;
                }
                if (scrollingBack) {
                    textOffset -= 10;
                } else {
                    textOffset += 10;
                }
                scrollOffset = textOffset;
                scrollTick = false;
            }
        }

        canvas.drawText(maskText, textX, textY, textPaint);
        if (overflowing) {
            canvas.restore();
        }

        // Drawn after the text, so the slider covers the label where they overlap.
        canvas.drawBitmap(sliderBitmap, sliderMarginLeft + sliderOffset, sliderMarginTop, null);

        // Message 2 is started or stopped here, after drawing, and only when the overflow state
        // flips.
        if (textStateChanged) {
            if (overflowing) {
                handler.sendEmptyMessage(2);
            } else {
                handler.removeMessages(2);
                scrollOffset = 0;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // layoutSlider and the text baseline both need the measured height, which exists only
        // after super.onMeasure.
        layoutSlider();
        final Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        // Baseline that centres the text vertically, since top is negative: height 100, top -30
        // and bottom 8 give (100 - 8 + 30) / 2 = 61.
        textY = (getMeasuredHeight() - fontMetricsInt.bottom - fontMetricsInt.top) / 2;
        textX = sliderMarginLeft + maskTextMarginLeft;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        // ACTION_DOWN always passes so that it can record downX and downY. Later events pass only
        // when that down point was inside sliderRect, so gestures starting elsewhere never move
        // the slider.
        if (event.getAction() == MotionEvent.ACTION_DOWN || sliderRect.contains((int) downX, (int) downY)) {
            trackVelocity(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    lastX = downX;
                    // Touching pauses the shimmer; it is posted again on release.
                    handler.removeMessages(1);
                    // A snap-back or finish still running would keep moving the slider.
                    if (slideAnimator != null) {
                        // end() jumps to the final value and runs onAnimationEnd, so an
                        // interrupted full slide still reports onSlideFinished.
                        slideAnimator.end();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    lastX = event.getX();
                    if (lastX > downX) {
                        // Moving right fades the text with the same formula slideTo uses.
                        final int alpha = (int) (255 - (lastX - downX) * 3 / density);
                        if (alpha > 1) {
                            textPaint.setAlpha(alpha);
                        } else {
                            textPaint.setAlpha(0);
                        }
                        // A drag past slidableLength pins both lastX and the offset at the end, so
                        // the release distance lastX - downX never exceeds slidableLength.
                        if (lastX - downX > slidableLength) {
                            lastX = downX + slidableLength;
                            sliderOffset = slidableLength;
                        } else {
                            sliderOffset = (int) (lastX - downX);
                        }
                    } else {
                        // Dragging left of the down point holds the slider at its start.
                        lastX = downX;
                        sliderOffset = 0;
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Velocity in pixels per second, capped at the system's maximum fling speed.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    final float velocity = velocityTracker.getXVelocity();
                    // The slide finishes when the drag passes effectiveLength or the rightward
                    // speed passes effectiveVelocity, so either a short quick flick or a long slow
                    // drag completes it. Anything else snaps back and restarts the shimmer.
                    if (!(lastX - downX > effectiveLength) && !(velocity > effectiveVelocity)) {
                        slideTo(lastX - downX, 0, velocity, false);
                        handler.sendEmptyMessageDelayed(1, 50);
                    } else {
                        // A finished slide does not restart the shimmer.
                        slideTo(lastX - downX, slidableLength, velocity, true);
                    }
                    recycleVelocityTracker();
                    break;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A gesture that began off the slider still paused the shimmer at ACTION_DOWN, so it
            // is resumed on release.
            handler.sendEmptyMessageDelayed(1, 50);
        }

        // Runs for every event, keeping the press and click handling of the clickable View.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the shimmer again after a detach; on the first attach the constructor's is pending.
        if (!handler.hasMessages(1)) {
            handler.sendEmptyMessageDelayed(1, 50);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeMessages(1);
        // Both loops stop while detached.
        handler.removeMessages(2);
        // onDraw starts the text scroll again when it finds the text overflowing.
        textOverflowing = false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Called from the end callback of the full-slide animation.
     */
    public void setSlideListener(SlideListener slideListener) {
        this.slideListener = slideListener;
    }

    public interface SlideListener {
        void onSlideFinished();
    }
}
