package com.baidu.mobstat;

import android.content.Context;

/**
 * Plain stand-in for StatService of the Baidu analytics service (com.baidu.mobstat), written from
 * its callers. It records nothing and sends nothing.
 */
public class StatService {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(Context context, String pageName) {
    }

    public static void onPageEnd(Context context, String pageName) {
    }
}
