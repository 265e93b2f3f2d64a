package com.baidu.autoupdatesdk;

/**
 * Stand-in for the download callback "e" of the Baidu app-update service
 * (com.baidu.autoupdatesdk), under the name its caller SettingsFragment uses.
 */
public interface e {

    void a();

    void a(int progress, long downloaded, long total);

    void b();

    /** Download finished; path is the downloaded package. */
    void a(String path);

    void a(Throwable throwable, String error);
}
