/*
 * Background service that tracks whether the drone link is up and announces changes by broadcast.
 * Telemetry events mark the link established once Wi-Fi has an address and a probe succeeds, and
 * each event pushes back a five-second watchdog that marks it lost when events stop. A separate
 * loop probes every three seconds while disconnected, and bound clients read the current state
 * through the binder stub.
 */
package com.dalrorio.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dalrorio.device.DefaultDevice;
import com.dalrorio.device.DeviceModel;

public class WiFiDaemonService extends Service implements Telemetry.TelemetryCallback {
	private boolean connected = false;
	private Telemetry telemetry = Telemetry.createInstance();
	/**
	 * Bound to the looper of the thread that constructs the service; the watchdog, probe loop and
	 * event tasks all run as messages posted here.
	 */
	private Handler handler = new Handler();
	private Runnable lostConnectionTask = new Runnable() {
		
		@Override
		public void run() {
			if (connected) {
				connected = false;
				sendBroadcast(new Intent("com.dalrorio.broadcast.connection_lost"));
			}
		}
	};
	
	private void scheduleConnectionCheck() {
		// Removing first keeps a single pending watchdog, so the timeout always counts from the
		// latest event.
		handler.removeCallbacks(lostConnectionTask);
		handler.postDelayed(lostConnectionTask, 5000);
	}
	
	@Override
	public void onTelemetryEvent(int event) {
		// Negative events are ignored and do not feed the watchdog.
		if (event >= 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (connected == false) {
						WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						// An IP address of 0 means Wi-Fi has no address yet; the probe must also
						// return a positive value before the link counts as established.
						if (wifiInfo != null && wifiInfo.getIpAddress() != 0 && telemetry.probe() > 0) {
							connected = true;
							sendBroadcast(new Intent("com.dalrorio.broadcast.connection_established"));
						}
					}
					scheduleConnectionCheck();
				}
			});
		}
	}

	private Runnable probeTask = new Runnable() {
		
		@Override
		public void run() {
			DeviceModel model = DeviceModel.forContext(WiFiDaemonService.this);
			// Devices resolved to DefaultDevice are never probed, though the loop keeps
			// rescheduling.
			if (!(model instanceof DefaultDevice)) {
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (connected == false && wifiInfo != null && wifiInfo.getIpAddress() != 0) {
					Log.i("WiFiDaemonService", "probing device :" + connected);
					telemetry.probe();
				}			
			}
			Log.v("WiFiDaemonService", "probe cycle");
			// Reposts itself, so the loop runs until onDestroy clears the handler.
			handler.postDelayed(probeTask, 3000);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return new WiFiDaemonAidlInterface.Stub() {
			@Override
			public boolean isConnected() {
				return connected;
			}
		};
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		telemetry.start();
		telemetry.addTelemetryCallback(this);
		handler.post(probeTask);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Once no more telemetry events come, both loops and the event tasks already queued are
		// removed before telemetry is torn down, so no task runs against a destroyed instance.
		telemetry.removeTelemetryCallback(this);
		handler.removeCallbacksAndMessages(null);
		telemetry.destroy();
	}
}
