/*
 * A transparent SurfaceView that calls drawFrame every 50 ms through a main-thread handler, from
 * surfaceCreated until surfaceDestroyed, and keeps the surface size reported by surfaceChanged.
 * Every constructor goes through initPaints, which registers the view as its own holder callback
 * and prepares stroke and label paints, with the text size scaled by display density.
 */
package com.melnovio.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoOverlayView extends SurfaceView implements SurfaceHolder.Callback {

    private static String TAG = "VideoOverlayView";

    private Handler handler = new Handler();

    private SurfaceHolder holder;
    /**
     * True while the surface exists.
     */
    private volatile boolean running;

    /**
     * Zero until surfaceChanged first reports the size.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    private Paint greenPaint;
    private Paint cyanPaint;
    private Paint redPaint;
    private Paint labelPaint;

    private float density;

    public VideoOverlayView(Context context) {
        super(context);
        initPaints(context);
    }

    public VideoOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public VideoOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        this.holder = getHolder();
        this.holder.addCallback(this);
        // The TRANSPARENT pixel format lets the content beneath show through wherever nothing is
        // drawn.
        this.holder.setFormat(PixelFormat.TRANSPARENT);
        greenPaint = new Paint();
        greenPaint.setAntiAlias(true);
        greenPaint.setColor(0xFF00FF00);
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setStrokeWidth(2);
        redPaint = new Paint();
        redPaint.setAntiAlias(true);
        redPaint.setColor(0xFFFF0000);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(2);
        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(0xFF00FF00);
        // 12 dp label text, for example 24 px at density 2.
        labelPaint.setTextSize(12 * density);
        cyanPaint = new Paint();
        cyanPaint.setAntiAlias(true);
        cyanPaint.setColor(0xFF00FFFF);
        cyanPaint.setStyle(Paint.Style.STROKE);
        cyanPaint.setStrokeWidth(2);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        running = true;
        // The first frame comes 50 ms after creation.
        handler.postDelayed(drawRunnable, 50);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Removing the callback ends the loop, because drawRunnable continues only by re-posting
        // itself.
        handler.removeCallbacks(drawRunnable);
        running = false;
    }

    private Runnable drawRunnable = new Runnable() {
        @Override
        public void run() {
            drawFrame();
            // Re-posted after each frame, so frames are about 50 ms apart plus drawing time.
            handler.postDelayed(drawRunnable, 50);
        }
    };

    private void drawFrame() {

    }
}
