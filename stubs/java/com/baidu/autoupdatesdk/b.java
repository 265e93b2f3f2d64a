package com.baidu.autoupdatesdk;

/**
 * Plain stand-in for the patch description "b" of the Baidu app-update service
 * (com.baidu.autoupdatesdk), under the name its caller SettingsFragment uses: a() is the path of
 * the package to install.
 */
public class b {

    private final String path;

    public b(String path) {
        this.path = path;
    }

    public String a() {
        return path;
    }
}
