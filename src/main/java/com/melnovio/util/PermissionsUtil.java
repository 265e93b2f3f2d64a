/*
 * Collects the permissions the app's manifest requests, drops the fixed ignore list, keeps those
 * still denied and asks for all of them in one system request. Nothing happens below Android M,
 * where permissions are granted at install time.
 */
package com.melnovio.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Requests every runtime permission the manifest declares, apart from those in ignoredPermissions,
 * that is still denied.
 */
public class PermissionsUtil {

    /**
     * Never requested at runtime; the lint suppression covers constants that may be newer than the
     * minimum SDK level.
     */
    @SuppressLint("InlinedApi")
    private static String[] ignoredPermissions = {
            Manifest.permission.SYSTEM_ALERT_WINDOW,
            Manifest.permission.READ_LOGS,
            Manifest.permission.WRITE_SETTINGS,
            Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS
    };

    /**
     * If the package info cannot be read or the manifest lists nothing, the denied list stays
     * empty and no request is made.
     */
    public static void requestAllPermissions(Activity context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        ArrayList<String> denied = new ArrayList<>();
        PackageInfo packageInfo = null;
        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled in.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // requestedPermissions is null when the manifest declares no permissions.
        if (packageInfo != null&&packageInfo.requestedPermissions!=null && packageInfo.requestedPermissions.length > 0) {
            List<String> ignores = Arrays.asList(ignoredPermissions);
            for (String p : packageInfo.requestedPermissions) {
                if (ignores == null || !ignores.contains(p)) {
                    // For example, with CAMERA granted and RECORD_AUDIO denied, only RECORD_AUDIO
                    // lands in denied.
                    if (ActivityCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_DENIED) {
                        denied.add(p);
                    }
                }
            }
        }
        final String[] permissions = denied.toArray(new String[denied.size()]);
        if (permissions.length > 0) {
            // only the first missing permission is checked
            Iterator<String> iterator = denied.iterator();
            if (iterator.hasNext()) {
                String p = iterator.next();
                // Logged only when the system would show no rationale for it.
                if (!shouldShowRationale(context, p)) {
                    Log.i("PermissionsUtil", "Denied permission: " + p);
                }
            }
            // The whole denied set is requested even though only its first entry was logged; the
            // answer reaches the activity's onRequestPermissionsResult.
            requestPermissions(context, permissions);
        }
    }

    /**
     * Always uses request code 1, so a caller telling results apart must match on that code.
     */
    public static void requestPermissions(Activity context, final String[] permissions) {
       ActivityCompat.requestPermissions(context, permissions, 1);
    }

    /**
     * True when the user refused this permission before without choosing not to be asked again;
     * false on a first request and after a permanent refusal.
     */
    public static boolean shouldShowRationale(Activity context,String permission){
        return ActivityCompat.shouldShowRequestPermissionRationale(context,permission);
    }
}
