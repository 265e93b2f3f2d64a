/*
 * Builds a JoyStickView inside an activity and calls its surface callbacks directly, giving it a
 * 300 by 300 surface. One test checks that redraw tasks on the main looper stop once the surface
 * is destroyed. The other checks the vibration pattern when a touch lands on the stick.
 */
package com.melnovio.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Issue 14 item 4: the stick's redraw loop and its grab vibration. */
@RunWith(RobolectricTestRunner.class)
public class JoyStickViewTest {

    private static JoyStickView shownStick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JoyStickView stick = new JoyStickView(activity, null);
        activity.setContentView(stick);
        stick.surfaceCreated(stick.getHolder());
        stick.surfaceChanged(stick.getHolder(), PixelFormat.TRANSLUCENT, 300, 300);
        return stick;
    }

    @Test
    public void redrawStopsWhenTheSurfaceIsDestroyed() {
        JoyStickView stick = shownStick();
        // 300 ms of looper time get the redraw loop going before the surface is torn down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        stick.surfaceDestroyed(stick.getHolder());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Duration.ZERO means nothing is left queued on the main looper, so no redraw scheduled
        // itself again after surfaceDestroyed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void grabbingAFixedStickVibrates() {
        JoyStickView stick = shownStick();
        long now = SystemClock.uptimeMillis();
        // The touch lands at 150, 150, the middle of the 300 by 300 surface.
        stick.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 150, 0));
        Vibrator vibrator = (Vibrator) stick.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator records the last pattern passed to it, and that pattern is compared
        // value for value.
        assertArrayEquals(new long[]{100, 10, 100, 80}, shadowOf(vibrator).getPattern());
    }
}
