/*
 * Relays page-change broadcasts to a listener. register stores a PageChangeListener and registers
 * a receiver for the page-changed action; that receiver forwards the intent's "position" extra, or
 * -1 when the extra is absent. unregister removes that receiver from the given context.
 */
package com.melnovio.airselfie2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class PageChangeReceiver {

	public interface PageChangeListener {
		void onPageChanged(int position);
	}

	public interface TabSwitchListener {
		void onTabSwitch(int position);
	}

	private TabSwitchListener tabListener;
	private PageChangeListener pageListener;
	private BroadcastReceiver tabSwitchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Passes the position extra, or -1 when it is missing, to the tab listener.
			if ("com.dalrorio.broadcast.tab_switch".equals(action)) {
				tabListener.onTabSwitch(intent.getIntExtra("position", -1));
			}
		}
	};
	private BroadcastReceiver pageChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalrorio.broadcast.page_chanegd".equals(action)) {
				pageListener.onPageChanged(intent.getIntExtra("position", -1));
			}
		}
	};

	/**
	 * Android throws IllegalArgumentException if this receiver is not registered on the context.
	 */
	public void unregister(Context context) {
		context.unregisterReceiver(pageChangeReceiver);
	}

	public void register(Context context, PageChangeListener listener) {
		//参数检查
		if (listener == null) {
			throw new NullPointerException("listener must be set");
		}

		// The listener is stored before registering, so a broadcast that arrives immediately finds
		// it set.
		pageListener = listener;

		IntentFilter pageChangeFilter = new IntentFilter("com.dalrorio.broadcast.page_chanegd");
		context.registerReceiver(pageChangeReceiver, pageChangeFilter);
	}
}
