/*
 * Plays SoundPool samples either once right away or repeatedly on a shared Timer, with one
 * fixed-rate task per looping play. Looping tasks are kept in a list so stopSound can cancel them,
 * pause and resume flip a flag that the timer thread reads on each tick, and release ends the
 * timer so no later loop starts. The pool and the player are both held weakly, so a collected pool
 * plays nothing and a collected player lets its tasks cancel themselves.
 */
package com.melnovio.util;

import android.media.SoundPool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SoundPlayer2 {
    private WeakReference<SoundPool> soundPool;
    private Timer timer;
    private boolean stopped;
    private List<PlayTask> pendingTasks = new ArrayList<>();
    /**
     * volatile because the timer thread reads it in PlayTask.run while the caller's thread writes
     * it.
     */
    private volatile boolean paused = false;

    public SoundPlayer2(SoundPool soundPool) {
        this.soundPool = new WeakReference<>(soundPool);
        timer = new Timer();
        stopped = false;
    }

    private void playSound(int soundId) {
        SoundPool soundPool = this.soundPool.get();
        if (soundPool != null)
            soundPool.play(soundId, 1, 1, 0, 0, 1);
    }

    /**
     * After this the Timer accepts no new tasks, and stopped makes play return before scheduling
     * one.
     */
    public void release() {
        stopped = true;
        timer.cancel();
        pendingTasks.clear();
    }

    /**
     * Stops only the first looping task found for soundId, so a second loop of the same id keeps
     * running; purge drops cancelled tasks from the timer queue.
     */
    public void stopSound(int soundId) {
        PlayTask toStop = null;
        for (PlayTask task : pendingTasks) {
            if (task.soundId == soundId) {
                toStop = task;
                break;
            }
        }
        if (toStop != null) {
            toStop.cancel();
            pendingTasks.remove(toStop);
            timer.purge();
        }
    }

    /**
     * One-shot plays ignore deltaTime and stopped; a loop plays at delay 0 and then every
     * deltaTime ms, e.g. 500 gives plays at 0, 500 and 1000 ms until stopped, and a period of zero
     * or less makes scheduleAtFixedRate throw.
     */
    public void play(int soundId, int deltaTime, boolean loop) {
        if (!loop) {
            playSound(soundId);
            return;
        }
        if (stopped) {
            return;
        }
        PlayTask playTask = new PlayTask(soundId, this);
        pendingTasks.add(playTask);
        timer.scheduleAtFixedRate(playTask, 0, deltaTime);
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    private static class PlayTask extends TimerTask {
        private WeakReference<SoundPlayer2> owner;

        PlayTask(int soundId, SoundPlayer2 owner) {
            this.soundId = soundId;
            this.owner = new WeakReference<SoundPlayer2>(owner);
        }

        @Override
        public void run() {
            SoundPlayer2 actualOwner = owner.get();
            if (actualOwner != null) {
                // A paused tick is skipped, not delayed, so after resume playback picks up at the
                // next fixed-rate slot.
                if (actualOwner.paused)
                    return;
                actualOwner.playSound(soundId);
            } else {
                cancel();
            }
        }

        private int soundId;
    }
}
