/*
 * Reads the name, version and APK path of one installed package through PackageManager, and
 * records whether the package sits on external storage. The results go into a public AppInfo that
 * callers read after load().
 */
package com.baidu.autoupdatesdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;

/**
 * Description:包的信息的加载
 */
public class PackageInfoLoader {

    private Context context;
    private String packageName;

    public PackageInfoLoader(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    public static class AppInfo {
        public String packageName = "unknown";

        public String versionName = "unknown";
        public int versionCode = 0;
        public boolean internal = true;
        public String apkPath = "";
    }

    /**
     * Keeps its defaults (unknown name and version, code 0, internal, empty path) when load() is
     * never called or the package is not found.
     */
    public AppInfo appInfo = new AppInfo();

    public PackageInfoLoader load() {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);

            appInfo.packageName = packageName;
            appInfo.versionName = pi.versionName;
            appInfo.versionCode = pi.versionCode;
            appInfo.apkPath = pi.applicationInfo.sourceDir;
            // Before FROYO (API 8) there is no external-storage flag, so the APK path is compared
            // with the external storage root; newer releases test FLAG_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                if (pi.applicationInfo.sourceDir.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                    appInfo.internal = false;
                } else {
                    appInfo.internal = true;
                }
            } else {
                if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                    appInfo.internal = false;
                } else {
                    appInfo.internal = true;
                }
            }
        } catch (NameNotFoundException e) {
            // getPackageInfo throws before any field is assigned, so a missing package only logs
            // and leaves appInfo unchanged.
            Logger.error(e.getMessage());
        }

        return this;
    }

}
