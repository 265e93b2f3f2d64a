package com.melnovio.airselfie2;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.danikula.videocache.HttpProxyCacheServer;
import com.melnovio.util.CommonUtil;
import com.melnovio.util.CrashHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The application: loads the drone link library, installs the crash log, tells CommonUtil the
 * drone SSID prefixes and keeps the bundled PDFs in storageDir for the tutorials.
 */
public class AirSelfie2Application extends Application {

    private static HttpProxyCacheServer proxy;

    /** Folder that holds the bundled manual and FAQ, opened by TutorialPdfActivity. */
    public String storageDir;

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded first in onCreate; a missing library throws UnsatisfiedLinkError and the app does
        // not start.
        System.loadLibrary("dronelink");
        CrashHandler.getInstance().init(this, null);
        CommonUtil.setSsidInfo(new CommonUtil.ItemInfo(R.array.drone_ssid_prefixes, null, null));

        // Must be set before the copies, which build their files under it.
        storageDir = getFilesDir().getAbsolutePath();
        // An existing file is kept, so a newer bundled PDF does not replace a copy already there.
        copyRawIfMissing(R.raw.user_manual, "instruction_manual.pdf");
        copyRawIfMissing(R.raw.faq, "faq.pdf");
    }

    public static synchronized HttpProxyCacheServer getRequestQueue(Context context) {
        if (proxy == null) {
            // Built on the application context, so the cache server holds no activity.
            proxy = new HttpProxyCacheServer(context.getApplicationContext());
        }
        return proxy;
    }

    /**
     * @param internet true to bind the process to a network with internet, when there is one;
     *                 false to leave it on the default network, the drone's Wi-Fi.
     */
    public void rebindNetwork(boolean internet) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network target = null;
        if (internet) {
            // Takes the first network with both internet and cellular. With none, or with internet
            // false, target stays null and the binding is cleared.
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                if (nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    target = network;
                    break;
                }
            }
        }
        cm.bindProcessToNetwork(target);
    }

    private void copyRawIfMissing(int rawId, String fileName) {
        File file = new File(storageDir, fileName);
        if (file.exists()) {
            return;
        }
        try (InputStream in = getResources().openRawResource(rawId);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e("AirSelfie2Application", "can't copy " + fileName, e);
        }
    }
}
