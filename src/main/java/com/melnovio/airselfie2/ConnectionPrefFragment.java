/*
 * A preference-screen variant of the same connection tracking: it listens for the daemon's three
 * connection broadcasts and binds WiFiDaemonService to learn the state at startup. Every
 * notification is re-posted through a Handler, so the overridable hooks run one at a time on the
 * thread that built the fragment. The protected connected flag is written by the hooks and read by
 * the receiver to suppress repeated established or lost events. Registration and binding happen in
 * onAttach and are released in onDetach, and StatService page timing follows onResume and onPause.
 */
package com.melnovio.airselfie2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.dalrorio.network.WiFiDaemonAidlInterface;
import com.dalrorio.network.WiFiDaemonService;

public class ConnectionPrefFragment extends android.support.v7.preference.PreferenceFragmentCompat {

    private static String TAG = "ConnectionPrefFragment";

    /**
     * Holds the bound daemon interface only between onServiceConnected and onServiceDisconnected;
     * it is read once to get the starting state.
     */
    private WiFiDaemonAidlInterface daemonBinder;

    /**
     * Kept up to date only through the base hook implementations, so overriding hooks need to call
     * super.
     */
    protected boolean connected;

    private Handler handler = new Handler();

    /**
     * Filters duplicates: established is ignored if connected is already true, lost is ignored if
     * it is already false, and changed is always forwarded. The check happens before the posted
     * hook runs, so it sees the flag as it was at receive time.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dalrorio.broadcast.connection_established".equals(intent.getAction())) {
                if (connected) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionPrefFragment.this.onConnectionEstablished();
                    }
                });
            } else if ("com.dalrorio.broadcast.connection_changed".equals(intent.getAction())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionPrefFragment.this.onConnectionChanged();
                    }
                });
            } else if ("com.dalrorio.broadcast.connection_lost".equals(intent.getAction())) {
                if (!connected) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionPrefFragment.this.onConnectionLost();
                    }
                });
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            daemonBinder = (WiFiDaemonAidlInterface)service;
            try {
                // If isConnected throws RemoteException, connected keeps whatever value it had.
                connected = daemonBinder.isConnected();
            } catch (RemoteException e) {

            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Subclasses get onServiceReady before any established callback, and the
                    // established callback only when the daemon reported a connection.
                    ConnectionPrefFragment.this.onServiceReady();
                    if (connected) ConnectionPrefFragment.this.onConnectionEstablished();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            daemonBinder = null;
        }
    };

    protected void onServiceReady() {

    }

    protected void onConnectionEstablished() {
        connected = true;

        Log.i(TAG, "onConnectionEstablished");
    }

    protected void onConnectionLost() {
        connected = false;

        Log.i(TAG, "onConnectionLost");
    }

    protected void onConnectionChanged() {
        connected = true;

        Log.i(TAG, "onConnectionChanged");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        IntentFilter filter = new IntentFilter("com.dalrorio.broadcast.connection_established");
        filter.addAction("com.dalrorio.broadcast.connection_lost");
        filter.addAction("com.dalrorio.broadcast.connection_changed");
        // The same three action strings are matched in connectionReceiver; registration is on the
        // activity, so onDetach must unregister through it.
        activity.registerReceiver(connectionReceiver, filter);

        // The binding auto-creates the service; its binder is delivered asynchronously to
        // serviceConnection.
        activity.bindService(new Intent(activity, WiFiDaemonService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering and unbinding both go through the activity; if it is already null, only an
        // error is logged.
        if(getActivity() != null){
            getActivity().unregisterReceiver(connectionReceiver);
            getActivity().unbindService(serviceConnection);
        }else {
            Log.e("AlphaDebug", "cannot get activity");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the runtime class's simple name, so each subclass is reported as a separate page.
        StatService.onPageStart(getActivity(), getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(getActivity(), getClass().getSimpleName());
    }

}
