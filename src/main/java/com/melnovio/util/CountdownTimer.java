/*
 * Counts down on a Handler tied to the creating thread's looper. start splits total into
 * total/duration ticks and posts a TickTask. The task calls onTick with the remaining count and
 * reposts itself, then calls onFinish once the count reaches zero.
 */
package com.melnovio.util;

import android.os.Handler;

/**
 * 倒计时定时器
 */
public class CountdownTimer {

	private TickListener listener;
	private Handler handler = new Handler();
	private TickTask task;

	public CountdownTimer(TickListener listener) {
		this.listener = listener;
	}

	public void cancel() {
		if (task != null) {
			handler.removeCallbacks(task);
		}
	}

	public void start(long duration, long total) {
		if (duration > total) {
			throw new IllegalArgumentException("interval must bigger than duration");
		}
		if (total % duration != 0) {
			throw new IllegalArgumentException("multiple exception");
		}
		// start(1000, 5000) delivers ticks 5, 4, 3, 2, 1 at 0 to 4 seconds and onFinish at 5
		// seconds. The cancel() below first stops any earlier run.
		int cnt = (int) (total / duration);
		cancel();
		task = new TickTask(cnt, (int)duration);
		handler.post(task);
	}

	private class TickTask implements Runnable {

		private int count;
		private int duration;

		TickTask(int count, int duration) {
			this.count = count;
			this.duration = duration;
		}

		@Override
		public void run() {
			if (count !=  0) {
				listener.onTick(count);
			    handler.postDelayed(this, duration);
			} else {
				listener.onFinish();
			}
			count--;
		}
	}

	public interface TickListener {
		void onTick(int times);
		void onFinish();
	}
}
