/*
 * Tracks whether the device link is up by combining two sources: broadcasts from the network
 * daemon and a bound WiFiDaemonService that is asked for its state once on bind. Both paths post
 * onto the fragment's Handler, so the protected hooks run in posting order on the looper of the
 * thread that constructed the fragment. The connected flag is state shared between them: the hooks
 * write it, and the receiver reads it to drop redundant established or lost broadcasts. onAttach
 * registers the receiver and binds the service, and onDetach undoes both.
 */
package com.melnovio.airselfie2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.dalrorio.network.WiFiDaemonAidlInterface;
import com.dalrorio.network.WiFiDaemonService;

public class ConnectionFragment extends android.support.v4.app.Fragment {

    private static String TAG = "ConnectionFragment";

    /**
     * Set from the binder in onServiceConnected and cleared on disconnect; here it is only used to
     * read the initial connection state.
     */
    private WiFiDaemonAidlInterface daemonBinder;

    /**
     * True from an established or changed hook until a lost hook; subclasses that override the
     * hooks must call super, or this flag stops tracking the link.
     */
    protected boolean connected;

    private Handler handler = new Handler();

    /**
     * An established broadcast while already connected, or a lost one while disconnected, is
     * dropped, but a changed broadcast always passes. The flag is read when the broadcast arrives,
     * before the posted hook has updated it.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dalrorio.broadcast.connection_established".equals(intent.getAction())) {
                if (connected) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionFragment.this.onConnectionEstablished();
                    }
                });
            } else if ("com.dalrorio.broadcast.connection_changed".equals(intent.getAction())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionFragment.this.onConnectionChanged();
                    }
                });
            } else if ("com.dalrorio.broadcast.connection_lost".equals(intent.getAction())) {
                if (!connected) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionFragment.this.onConnectionLost();
                    }
                });
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Seeding connected from the daemon lets a fragment attached after the link came up
            // still learn of it; if the remote call throws, connected keeps its previous value.
            daemonBinder = (WiFiDaemonAidlInterface)service;
            try {
                connected = daemonBinder.isConnected();
            } catch (RemoteException e) {

            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // onServiceReady always runs first, and the established hook follows only when
                    // the daemon reported a live link.
                    ConnectionFragment.this.onServiceReady();
                    if (connected) ConnectionFragment.this.onConnectionEstablished();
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
    public void onAttach(Activity context) {
        super.onAttach(context);

        IntentFilter filter = new IntentFilter("com.dalrorio.broadcast.connection_established");
        filter.addAction("com.dalrorio.broadcast.connection_lost");
        filter.addAction("com.dalrorio.broadcast.connection_changed");
        // The filter lists the same three actions the receiver checks; the receiver is registered
        // on the host activity, which is why onDetach unregisters it through getActivity().
        context.registerReceiver(connectionReceiver, filter);

        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later through
        // serviceConnection.
        context.bindService(new Intent(context, WiFiDaemonService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both release calls need the host activity; when getActivity() returns null, only an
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
        // Page timing is reported under the concrete subclass's simple name, so each subclass
        // counts as its own page.
        StatService.onPageStart(getActivity(), getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(getActivity(), getClass().getSimpleName());
    }

}
