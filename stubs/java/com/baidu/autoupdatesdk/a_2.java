package com.baidu.autoupdatesdk;

/**
 * Plain stand-in for the app-update description "a_2" of the Baidu app-update service
 * (com.baidu.autoupdatesdk), under the name its caller SettingsFragment uses, which only passes it
 * on.
 */
public class a_2 {
}
