package com.elmemex.base;

import android.app.Application;
import android.os.Handler;

/**
 * What the app knows of itself, filled in by BaseApplication at start.
 */
public class BaseConstant {
    /**
     * Null until BaseApplication.onCreate runs; the strings start empty.
     */
    public static Application application;
    public static String channel = "";
    public static String appName = "";
    public static String versionName = "";
    public static Handler mainHandler;

    public static Handler getMainHandler() {
        return mainHandler;
    }
}
