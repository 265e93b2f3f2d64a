/*
 * Checks, on Robolectric's paused main looper, that calling start while a countdown runs replaces
 * it instead of running a second one, and that cancel after such a restart stops it. The listener
 * turns each tick count and the finish into strings in seen, so each test compares the whole
 * sequence in one assert.
 */
package com.melnovio.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The self-timer's countdown (J7) when the shutter is asked again while it counts. */
@RunWith(RobolectricTestRunner.class)
public class CountdownTimerTest {

    private final List<String> seen = new ArrayList<>();

    private final CountdownTimer timer = new CountdownTimer(new CountdownTimer.TickListener() {
        @Override
        public void onTick(int times) {
            seen.add(String.valueOf(times));
        }

        @Override
        public void onFinish() {
            seen.add("finish");
        }
    });

    @Test
    public void aRestartCountsDownOnceAtOneTickASecond() {
        // The list gets one 3 per start, so ticks left over from the first start would show up as
        // extra 2s and 1s.
        timer.start(1000, 3000);
        idle(500);
        timer.start(1000, 3000);
        idle(2900);
        // The clock now stands at 3400 ms, and there is only one 2 and one 1. So the first
        // countdown left nothing running, and its finish has not come yet.
        assertEquals("[3, 3, 2, 1]", seen.toString());
        // Another 10000 ms gives finish room to arrive, and it must arrive only once.
        idle(10000);
        assertEquals("[3, 3, 2, 1, finish]", seen.toString());
    }

    @Test
    public void cancelAfterARestartStopsIt() {
        timer.start(1000, 3000);
        idle(500);
        timer.start(1000, 3000);
        // Cancel comes before the looper runs again, so only the first start's 3 may remain.
        timer.cancel();
        idle(10000);
        assertEquals("[3]", seen.toString());
    }

    /**
     * idleFor moves the looper's clock forward and runs every task due by then, so no real time
     * passes.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
