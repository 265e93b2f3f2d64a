/*
 * Base activity that tracks whether the Wi-Fi link to the device is up and turns broadcasts about
 * it into overridable hooks run on the UI thread. In onCreate it binds to a Wi-Fi daemon service.
 * Once bound, it reads the current link state, calls onServiceBound and, if the link is already
 * up, onConnectionEstablished. While the activity is resumed, a receiver maps the established,
 * changed and lost broadcasts to the matching hooks, and each hook updates the connected flag that
 * subclasses read. Page statistics are reported on resume and pause.
 */
package com.melnovio.airselfie2;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.dalrorio.network.WiFiDaemonAidlInterface;
import com.dalrorio.network.WiFiDaemonService;

public class ConnectionBaseActivity extends AppCompatActivity {
    private static String TAG = "ConnectionBase";

    // indicates if the Wi-Fi has connected
    protected boolean connected;
    /**
     * Set when the bind completes and cleared if the service disconnects; the only call made on it
     * here is isConnected.
     */
    private WiFiDaemonAidlInterface service;
    private ProgressDialog progressDialog;

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dalrorio.broadcast.connection_established".equals(intent.getAction())) {
                // A duplicate established broadcast is dropped while already connected, so
                // onConnectionEstablished runs once per link.
                if (connected) {
                    return;
                }

                // Hooks are posted to the UI thread so subclasses can touch views inside them.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionBaseActivity.this.onConnectionEstablished();
                    }
                });
            } else if ("com.dalrorio.broadcast.connection_changed".equals(intent.getAction())) {
                // The changed broadcast is forwarded without a state check, and its hook marks the
                // link as connected.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionBaseActivity.this.onConnectionChanged();
                    }
                });
            } else if ("com.dalrorio.broadcast.connection_lost".equals(intent.getAction())) {
                // A lost broadcast arriving while not connected is ignored, so onConnectionLost
                // fires only after a link was up.
                if (!connected) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionBaseActivity.this.onConnectionLost();
                    }
                });
            }

        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ConnectionBaseActivity.this.service = (WiFiDaemonAidlInterface) service;

            // If the remote call fails, connected keeps its previous value.
            try {
                // check if already connected.
                connected = ConnectionBaseActivity.this.service.isConnected();
            } catch (RemoteException ignored) {
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConnectionBaseActivity.this.onServiceBound();

                    // Reports a link that was already up at bind time, since the receiver only
                    // hears broadcasts sent while it is registered.
                    if (connected) {
                        onConnectionEstablished();
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ConnectionBaseActivity.this.service = null;
        }
    };

    /**
     * after the service has connected with this activity,
     * this method will be called.
     */
    protected void onServiceBound() {

    }

    /**
     * Subclasses that override these hooks call super so that connected stays accurate.
     */
    protected void onConnectionEstablished() {
        Log.i(TAG, "onConnectionEstablished");
        this.connected = true;
    }

    protected void onConnectionLost() {
        Log.i(TAG, "onConnectionLost");
        this.connected = false;
        // Losing the link also closes any progress dialog that is still showing.
        this.dismissProgressDialog();
    }

    protected void onConnectionChanged() {
        Log.i(TAG, "onConnectionChanged");
        this.connected = true;
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, WiFiDaemonService.class);
        // BIND_AUTO_CREATE starts the service if needed; this bind is undone in onDestroy.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The receiver is registered only between onResume and onPause, so broadcasts sent while
        // paused never reach the hooks.
        unregisterReceiver(connectionReceiver);
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter("com.dalrorio.broadcast.connection_established");
        filter.addAction("com.dalrorio.broadcast.connection_lost");
        filter.addAction("com.dalrorio.broadcast.connection_changed");

        registerReceiver(connectionReceiver, filter);
        StatService.onResume(this);
    }
}
