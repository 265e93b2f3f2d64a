/*
 * Keeps one repeating vibration pattern running and queues the patterns it replaced, so cancelling
 * the current pattern falls back to an earlier one. vibrate swaps in a new pattern, cancelPattern
 * removes one, cancel and resume stop and restart the motor, and cancelAll clears everything.
 */
package com.melnovio.util;

import android.content.Context;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.Arrays;

public class VibratorHelper {
    private Vibrator vibrator;
    private ArrayList<long[]> pendingPatterns;
    private long[] currentPattern;

    public VibratorHelper(Context context) {
        pendingPatterns = new ArrayList<>();
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void startPattern(long[] pattern) {
        currentPattern = pattern;
        // Repeat index 0 loops the whole pattern until the vibrator is cancelled.
        vibrator.vibrate(pattern, 0);
    }

    public void cancelAll() {
        pendingPatterns.clear();
        currentPattern = null;
        vibrator.cancel();
    }

    public void vibrate(long[] pattern) {
        if (currentPattern == null) {
            startPattern(pattern);
        } else {
            // Patterns compare by content, so passing the same values again does nothing.
            if (Arrays.equals(currentPattern, pattern))
                return;
            pendingPatterns.add(currentPattern);
            startPattern(pattern);
        }
    }

    /**
     * Stops the motor but keeps currentPattern, so resume restarts it.
     */
    public void cancel() {
        vibrator.cancel();
    }

    public void cancelPattern(long[] pattern) {
        if (currentPattern == null) {
            vibrator.cancel();
        } else {
            if (Arrays.equals(currentPattern, pattern)) {
                if (pendingPatterns.size() == 0) {
                    currentPattern = null;
                    vibrator.cancel();
                } else {
                    // Falls back to the oldest queued pattern: after vibrate(A), vibrate(B) and
                    // vibrate(C), cancelling C restarts A, not B.
                    long[] next = pendingPatterns.get(0);
                    pendingPatterns.remove(0);
                    startPattern(next);
                }
            } else {
                // ArrayList.remove matches by equals, which for arrays is identity, so only the
                // very same array instance leaves the queue.
                pendingPatterns.remove(pattern);
            }
        }
    }

    public void resume() {
        if (currentPattern != null)
            vibrator.vibrate(currentPattern, 0);
    }
}
