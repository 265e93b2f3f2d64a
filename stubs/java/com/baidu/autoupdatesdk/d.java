package com.baidu.autoupdatesdk;

/**
 * Stand-in for the update-check callback "d" of the Baidu app-update service
 * (com.baidu.autoupdatesdk), under the name its caller SettingsFragment uses. Both arguments null
 * means there is no update.
 */
public interface d {

    void a(a_2 appInfo, b patchInfo);
}
