/*
 * Process-wide state held in static fields. MainActivity copies its flags in from preferences, the
 * tasks write vipLevel and latestVersion, and the identity switch restores these defaults.
 */
package com.zendelor.childmanager;

import android.app.Application;

public class MyApp extends Application {
    public static MainActivity mainActivity;
    public static int latestVersion = 0;//版本
    public static String username = "";//用户名
    public static String password = "";//密码
    public static int  accountStatus = -1;//帐号状态
    public static int vipLevel = 0;//VIP等级
    public static boolean screenLockEnabled = false;//锁屏
    public static boolean locationEnabled = false;//定位

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
