package com.baidu.autoupdatesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Plain stand-in for the entry class "c" of the Baidu app-update service (com.baidu.autoupdatesdk),
 * under the name its caller SettingsFragment uses. It asks no server: a check always answers that
 * there is no update, so the download and install calls are never reached and do nothing.
 */
public class c {

    /** Answers the update check on the main thread with no app update and no patch. */
    public static void a(Context context, final d listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(null, null);
            }
        });
    }

    /** Would download the update described by appInfo; no update is ever offered. */
    public static void a(Context context, a_2 appInfo, e listener) {
    }

    /** Would install the package at path; no update is ever offered. */
    public static void a(Context context, String path) {
    }
}
