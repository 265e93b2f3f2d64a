/*
 * Draws an on-screen joystick on a transparent SurfaceView and turns touches into a stick
 * position. The surface callbacks drive it. surfaceChanged records the size, centers the circle
 * and has setSize build the handle bitmap and home point. surfaceCreated starts a Handler loop
 * that repaints through drawStick about every 50 ms, and surfaceDestroyed stops the loop and frees
 * the bitmap. onTouchEvent updates the origin, stick and home fields that the next frame paints
 * and getPosition reports; a JoyStickListener hears press, release and, when gestures are on,
 * double taps.
 */
package com.melnovio.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melnovio.airselfie2.R;

@SuppressLint("MissingPermission")
public class JoyStickView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * 用于回调主程序，根据操作来进行对应的处理
     */
    public interface JoyStickListener {
        /**
         * 按下摇杆
         */
        void onPress(JoyStickView v);

        /**
         * 释放摇杆
         */
        void onRelease(JoyStickView v);

        void onDoubleTap(JoyStickView v);
    }
    private static String logTag = JoyStickView.class.getSimpleName();
    private SurfaceHolder holder;
    private GestureDetector gestureDetector;
    private Canvas handleCanvas;
    private float handleRadius = 20;
    private Handler handler = new Handler();
    /**
     * Reposts itself after each frame, so painting continues until surfaceDestroyed removes it;
     * the first post comes from surfaceCreated.
     */
    private Runnable drawRunnable = new Runnable() {
        @Override
        public void run() {
            drawStick();
            handler.postDelayed(drawRunnable, 50);
        }
    };
    /**
     * Picks the home point in setSize: 0 puts it at the circle center, 1 on the bottom edge, and
     * any other value leaves home and stick where they were.
     */
    private int initialPosition = 0;
    private int surfaceWidth;
    private int surfaceHeight;
    private boolean holdX = false;
    private boolean holdY = false;
    /**
     * When a lock is set, that axis of the stick stays at the home coordinate in both moveTo and
     * updateStickPosition.
     */
    private boolean lockY = false;
    private boolean lockX = false;
    /**
     * Center of the drawn handle, in view pixels.
     */
    private float stickX = 100;
    private float stickY = 100;
    /**
     * Top-left of the square the background bitmap is scaled into, computed as origin minus
     * radius.
     */
    int rectLeft;
    int rectTop;
    /**
     * Center of the joystick circle in view pixels; getPosition measures the stick from here.
     */
    private int originX = 100;
    private int originY = 100;
    /**
     * Circle radius in pixels; it is 50 until setSize derives it from the surface width.
     */
    private int radius = 50;
    /**
     * Diameter as a fraction of surface width, kept so setSize can be rerun when the size or
     * images change.
     */
    private float sizeRatio = 0.8f;
    private Bitmap handleBitmap;
    private Bitmap backgroundBitmap;
    private Drawable handleDrawable;
    public JoyStickListener listener;
    /**
     * True between surfaceCreated and surfaceDestroyed; drawStick paints only while it is set.
     */
    private volatile boolean surfaceReady;

    private Paint paint;
    private Vibrator vibrator;
    /**
     * When true, a touch down moves the circle to the finger and a release moves it back to the
     * surface center.
     */
    private boolean movable = false;
    private boolean gestureEnabled = false;
    /**
     * Set when a touch down lands outside a fixed circle, so the move events of that gesture are
     * dropped until ACTION_UP clears it.
     */
    private boolean ignoreMove = false;
    private boolean touched = false;

    /**
     * Vibrator pattern of alternating off and on times in milliseconds, starting with a wait: 100
     * off, 10 on, 100 off, 80 on, played once because the repeat index passed is -1.
     */
    private long[] vibratePattern = new long[]{100, 10, 100, 80};


    /**
     * Rest point of the stick; a release snaps unheld axes here and a locked axis stays on it.
     */
    private int homeX;
    private int homeY;

    private GestureDetector.SimpleOnGestureListener doubleTapListener = new GestureDetector.SimpleOnGestureListener() {


        private float downX;
        private float downY;

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // Only events from the second tap arrive here. The down position is stored so that the
            // release fires onDoubleTap only if the squared distance moved is under 100; moving 6
            // and 8 pixels gives 36+64=100, which does not fire.
            if (e.getAction() == MotionEvent.ACTION_UP) {
                if (listener != null) {
                    if (((e.getX() - downX) * (e.getX() - downX)
                            + (e.getY() - downY) * (e.getY() - downY)) < 100) {
                        listener.onDoubleTap(JoyStickView.this);
                    }
                }

            } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
                downX = e.getX();
                downY = e.getY();
            }

            // Returning false leaves the event unconsumed; onTouchEvent ignores the detector's
            // result anyway.
            return false;
        }
    };

    public JoyStickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 计算两个点之间的角度
     *
     * @return 两个点的角度（弧度表示）
     */
    private double computeAngle(float originX, float originY, float targetX, float targetY) {
        float dx = targetX - originX;// 新坐标减原坐标
        float dy = originY - targetY;
        double result = 0.0; // 弧度

        // The cosine of the angle is dx over the distance, and acos gives 0 to π. The sign is then
        // made negative when the target is above the origin, matching screen y that grows
        // downward; a target straight above gives acos(0)=π/2, negated to -π/2.
        float tmpVal = dx / (float) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
        result = (float) Math.acos(tmpVal);
        if (targetY < originY) {
            result = -result;
        }

        return result;
    }

    /**
     * Puts the stick on the circle of the given radius at the given angle, for a finger beyond the
     * edge; with angle -π/2 and radius 160 the stick lands 160 pixels above the origin.
     */
    private void updateStickPosition(float originX, float originY, float radius, double angle) {
        if (lockY) {
            stickY = homeY;
        } else {
            stickY = (float) (radius * Math.sin(angle)) + originY;
        }
        if (lockX) {
            stickX = homeX;
        } else {
            stickX = (float) (radius * Math.cos(angle)) + originX;
        }
    }


    public JoyStickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setKeepScreenOn(true);
        holder = getHolder();
        holder.addCallback(this);// 注册一个回调
        paint = new Paint();
        paint.setAntiAlias(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        if (!isInEditMode()) {
            // Puts the surface above its window so the joystick is not hidden; skipped in the
            // layout editor preview.
            setZOrderOnTop(true);// 将surfaceview放在最顶层
        }
        holder.setFormat(PixelFormat.TRANSPARENT);// 设置背景透明
        handleDrawable = getResources().getDrawable(R.drawable.stick_handler);
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stick_bg);
        // The vibrator is fetched only outside the layout editor, so each vibrate call is guarded
        // by the same check.
        if (!isInEditMode()) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        gestureDetector = new GestureDetector(context, doubleTapListener);
    }

    private void drawStick() {
        Canvas canvas = null;
        try {
            // Painting needs both the ready flag and a valid surface; otherwise the frame is
            // skipped and the loop tries again 50 ms later.
            if (surfaceReady && holder != null && holder.getSurface().isValid()) {
                canvas = holder.lockCanvas();// 锁定画布，一般在锁定后就可以通过其返回的画布对象Canvas，在其上面画图等操作了
                if (canvas != null) {
                    // Clearing with CLEAR wipes the previous frame to transparent pixels, so the
                    // old handle position does not remain on screen.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    canvas.drawBitmap(backgroundBitmap, null, new Rect(rectLeft, rectTop, rectLeft + radius * 2, rectTop + radius * 2), paint);
                    // The handle bitmap is 2*handleRadius wide, so subtracting handleRadius
                    // centers it on the stick point.
                    canvas.drawBitmap(handleBitmap, stickX - handleRadius, stickY - handleRadius, paint);
                }
            }
        } catch (Exception e) {
            // The error is logged and the frame dropped, while the loop keeps running.
            Log.e(logTag, "draw stick Error! " + e.getMessage());
        } finally {
            // Only a canvas that was actually locked is unlocked and posted.
            if (canvas != null) {
                try {
                    holder.unlockCanvasAndPost(canvas);// 结束锁定画图，并提交改变。
                } catch (Exception e) {
                    Log.e(logTag, "unlockCanvasAndPost Error! " + e.getMessage());
                }
            }
        }
    }

    private void resetCenter() {
        // Without a measured size, the origin keeps its old value.
        if (surfaceWidth <= 0 || surfaceHeight <= 0) return;
        // Halving by shift: a 401 by 300 surface gives an origin of (200, 150).
        originX = surfaceWidth >> 1;
        originY = surfaceHeight >> 1;
    }

    public void setImages(int backgroundRes, int handlerRes) {
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), backgroundRes);
        handleDrawable = getResources().getDrawable(handlerRes);
        // setSize rebuilds the handle bitmap from the new drawable; before the surface has a size
        // it does nothing and surfaceChanged builds it later.
        setSize(sizeRatio);
    }


    /**
     * 记录摇杆位置
     *
     * @param point 坐标
     * @return point, or a new one when point is null
     */
    public PointF getPosition(PointF point) {
        if (point == null) {
            point = new PointF();
        }
        // The stick offset in radius units with y pointing up, about -1 to 1 while the stick stays
        // on or inside the circle. Example: radius 160, origin (200, 200) and stick (280, 120)
        // give (0.5, 0.5).
        point.x = (stickX - originX) / radius;
        point.y = (originY - stickY) / radius;
        return point;
    }

    /**
     * 移动摇杆
     */
    public void moveTo(MotionEvent event) {
        if (lockY) {
            stickY = homeY;
        } else {
            // Coordinates are truncated to whole pixels.
            stickY = (int) event.getY();
        }
        if (lockX) {
            stickX = homeX;
        } else {
            stickX = (int) event.getX();
        }
    }

    public void setGestureEnabled(boolean isGuestureEnabled) {
        this.gestureEnabled = isGuestureEnabled;
    }

    public boolean isTouched() {
        return touched;
    }

    /**
     * 触摸后开始移动
     */
    public void startTouch(MotionEvent e) {
        ignoreMove = false;
        if (!isInEditMode()) {
            vibrator.vibrate(vibratePattern, -1);
        }
        // The circle is recentered on the finger, so the stick starts at offset zero.
        originX = (int) e.getX();
        originY = (int) e.getY();
        rectLeft = originX - radius;
        rectTop = originY - radius;
        moveTo(e);
    }

    /**
     * 监听触摸事件，检查是否有可能抓住摇杆
     */
    public void handleTouchDown(MotionEvent e) {
        // Only a touch down inside the circle grabs the stick; one on or beyond the edge makes
        // ACTION_MOVE ignore the rest of the gesture.
        double dist = Math.sqrt(Math.pow(originX - (int) e.getX(), 2) + Math.pow(originY - (int) e.getY(), 2));
        if (dist >= radius) {
            ignoreMove = true;
            return;
        }
        if (!isInEditMode()) {
            vibrator.vibrate(vibratePattern, -1);
        }
        ignoreMove = false;
        moveTo(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The detector sees events only when gestures are enabled, so double taps are reported
        // only then.
        if (gestureEnabled) {
            gestureDetector.onTouchEvent(e);
        }

        // Actions are compared through getAction directly, so any other action, such as a
        // secondary pointer event, falls through and the method still returns true.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            touched = true;
            if (movable) {
                startTouch(e);
            } else {
                handleTouchDown(e);
            }
            // onPress fires for every touch down, including one that missed a fixed circle.
            if (listener != null)
                listener.onPress(this);
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            if (ignoreMove) return true;
            double dist = Math.sqrt(Math.pow(originX - (int) e.getX(), 2) + Math.pow(originY - (int) e.getY(), 2));
            // Outside the circle the stick is pinned to the edge in the finger's direction; inside
            // it follows the finger.
            if (dist >= radius) {
                double angle = computeAngle(originX, originY, e.getX(), e.getY());// 获取摇杆与圆心形成的夹角（弧度）
                updateStickPosition(originX, originY, radius, angle);
            } else {
                moveTo(e);
            }
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            touched = false;
            ignoreMove = false;
            // A false holdX/holdY snaps that axis back to home on release. A true value leaves
            // the stick where it was let go.
            if (!holdX) {
                stickX = homeX;
            }
            if (!holdY) {
                stickY = homeY;
            }

            // A movable circle returns to the surface center after release, and the background
            // square moves with it.
            if (movable ) {
                if(surfaceWidth<=0||surfaceHeight<=0) return true;
                originX = surfaceWidth >> 1;
                originY = surfaceHeight >> 1;
                rectLeft = originX - radius;
                rectTop = originY - radius;
            }
            if (listener != null)
                listener.onRelease(this);
        }
        return true;
    }

    public void setInitialPosition(int initialPosition) {
        this.initialPosition = initialPosition;
    }

    public void setJoyStickListener(JoyStickListener listener) {
        this.listener = listener;
    }


    public void setMovable(boolean movable) {
        this.movable = movable;
        // Turning movable off recenters the circle and reruns setSize so the fixed circle sits at
        // the surface center.
        if (!this.movable) {
            resetCenter();
            setSize(sizeRatio);
        }
    }

    public void setSize(float ratio) {
        this.sizeRatio = ratio;
        // Before the surface is measured only the ratio is stored; surfaceChanged applies it
        // later.
        if (surfaceWidth <= 0 || surfaceHeight <= 0) return;

        // Diameter is ratio times width, halved by shift: width 400 and ratio 0.8 give 320, a
        // radius of 160, a handle radius of 48 and a 96-pixel handle bitmap.
        radius = (int) (surfaceWidth * ratio) >> 1;
        rectLeft = originX - radius;
        rectTop = originY - radius;

        handleRadius = radius * 0.3f;
        // The cast applies to handleRadius before the doubling, so a handle radius of 48.7 gives
        // 96 pixels for the bounds and the bitmap alike.
        handleDrawable.setBounds(0, 0, (int) handleRadius * 2, (int) handleRadius * 2);
        if (handleCanvas != null) {
            handleCanvas = null;
        }
        // The old handle bitmap is recycled before a new one replaces it.
        if (handleBitmap != null) {
            handleBitmap.recycle();
            handleBitmap = null;
        }
        handleBitmap = Bitmap.createBitmap((int) handleRadius * 2, (int) handleRadius * 2, Bitmap.Config.ARGB_8888);
        handleCanvas = new Canvas(handleBitmap);
        // The drawable is drawn once into the bitmap, which drawStick then copies onto each frame.
        handleDrawable.draw(handleCanvas);

        // With origin (200, 150) and radius 160, mode 0 puts home at (200, 150) and mode 1 at
        // (200, 310).
        if (initialPosition == 0) {
            homeX = originX;
            homeY = originY;
        } else if (initialPosition == 1) {
            homeX = originX;
            homeY = originY + radius;
        } else {
            return;
        }

        stickX = homeX;
        stickY = homeY;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Every size change recenters the circle and reruns setSize with the stored ratio.
        surfaceWidth = width;
        surfaceHeight = height;
        resetCenter();
        setSize(sizeRatio);

        setZOrderOnTop(true);// 将surfaceview放在最顶层
        holder.setFormat(PixelFormat.TRANSLUCENT);//设置背景透明
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // Starts the repaint loop; the first frame comes 50 ms after the surface exists.
        handler.postDelayed(drawRunnable, 50);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The loop is stopped before the flag is cleared and the bitmap recycled, so no pending
        // frame runs afterwards.
        handler.removeCallbacks(drawRunnable);
        surfaceReady = false;
        handleCanvas = null;
        handleBitmap.recycle();
        handleBitmap = null;
    }
}
