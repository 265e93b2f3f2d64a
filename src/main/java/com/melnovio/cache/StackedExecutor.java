/*
 * Runs keyed tasks on one background HandlerThread, newest first, because enqueue posts each
 * message to the front of the looper queue. A Vector tracks tasks that are queued or running, so a
 * task with a duplicate key is dropped. promote moves a still-pending task to the front. A single
 * instance is created at class initialisation, and its worker thread is quit only from finalize.
 */
package com.melnovio.cache;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.util.Vector;

public class StackedExecutor {

	/**
	 * Built eagerly at class initialisation, which starts the worker thread.
	 */
	private static StackedExecutor instance = new StackedExecutor();

	public static StackedExecutor getInstance() {
		return instance;
	}

	public static abstract class StackedTask implements Runnable {

		String key;

		StackedTask(String key) {
			this.key = key;
		}

		@Override
		public boolean equals(Object o) {
			if (key == null)
				return false;
			if (o instanceof StackedTask) {
				StackedTask task = (StackedTask) o;
				// Tasks compare by key, which is how contains and indexOf detect duplicates.
				return key.equals(task.key);
			}
			return false;
		}
	}

	private final Vector<StackedTask> queue;
	private HandlerThread worker;
	private Handler handler;

	private StackedExecutor() {
		queue = new Vector<StackedTask>();
		worker = new HandlerThread("StackedExec");
		worker.start();
		Handler.Callback cb = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.obj instanceof StackedTask) {
					StackedTask task = (StackedTask) msg.obj;
					// The task runs on the worker thread and is removed from tracking only after
					// it returns, so a duplicate enqueue is rejected even while it is running.
					task.run();
					synchronized (queue) {
						queue.remove(task);
						Log.i("StackedExecutor", "one down," + queue.size() + " to go");
					}
					return true;
				}
				return false;
			}
		};
		handler = new Handler(worker.getLooper(), cb);
	}

	public void enqueue(StackedTask task) {
		// A task whose key is already queued or running is dropped.
		if (queue.contains(task)) {
			Log.e("StackedExecutor", "already in queue:" + task.key);
			return;
		}

		synchronized (queue) {
			queue.add(task);
		}
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = task;
		// Posting at the front gives last-in-first-out order: if A, B and C are enqueued while the
		// worker is busy, they run as C, B, then A.
		handler.sendMessageAtFrontOfQueue(msg);
	}

	public void promote(String key) {
		// A throwaway task used only to find a queued task with the same key through equals.
		StackedTask task = new StackedTask(key) {
			@Override
			public void run() {
			}
		};
		int idx = 0;
		if ((idx = queue.indexOf(task)) >= 0) {
			Log.i("StackedExecutor", "adjust pos :" + key);
			StackedTask t = queue.get(idx);

			// Removes the pending message for this task and reinserts it at the front of the
			// queue; a task already running has no pending message and is left to finish.
			if (!handler.hasMessages(1, t))
				return;
			handler.removeMessages(1, t);
			Message msg = Message.obtain();
			msg.what = 1;
			msg.obj = t;
			handler.sendMessageAtFrontOfQueue(msg);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		worker.quit();
		Log.i("StackedExecutor", "killed by GC,worker quit");
	}

}
