package com.baidu.autoupdatesdk.util;

import android.util.Log;

/**
 * Stand-in for the logger of the Baidu app-update service (com.baidu.autoupdatesdk), written from
 * its one caller, PackageInfoLoader: errors go to android.util.Log.
 */
public class Logger {

    private static final String TAG = "autoupdatesdk";

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
