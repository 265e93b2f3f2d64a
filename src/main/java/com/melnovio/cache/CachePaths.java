/*
 * Builds storage paths under a settable app directory name, and clears or measures the cache
 * folder through CommonUtil helpers. Every getter reads appDirName when called, so setAppDirName
 * changes paths built afterwards but not strings already returned.
 */
package com.melnovio.cache;

import android.os.Environment;

import com.melnovio.util.CommonUtil;

import java.io.File;

public class CachePaths {

    private static String appDirName = "dalrorio";

    public static String getCacheDir() {
        String cacheDir = CommonUtil.isSdCardMounted() ? CommonUtil.getStoragePath() : CommonUtil.getStoragePath();
        // No separator is inserted before appDirName, so the result is the storage path string
        // followed directly by "dalrorio/caches/" with the default name.
        return cacheDir + appDirName + "/caches/";
    }

    /**
     * 设置应用程序名，该名称将被用做某些目录的一部分
     *
     * @param name 应用程序的名字
     */
    public static void setAppDirName(String name) {
        appDirName = name;
    }

    public static String getDcimAppDir() {
        File f = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The result has the form of the public DCIM directory, then a slash, the app name and a
        // trailing slash.
        return f.getAbsolutePath() + "/" + appDirName + "/";
    }

    public static String getExternalAppDir() {
        File f = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Returns the same DCIM-based path as getDcimAppDir.
        return f.getAbsolutePath() + "/" + appDirName + "/";
    }

    public static void clearCache() {
        File cacheDir = new File(getCacheDir());
        //删除cache目录下面的数据
        CommonUtil.deleteRecursive(cacheDir);
    }

    public static long getCacheSize() {
        File cacheDir = new File(getCacheDir());
        // Recomputes the size from the folder contents on every call.
        return CommonUtil.getFolderSize(cacheDir);
    }

}
