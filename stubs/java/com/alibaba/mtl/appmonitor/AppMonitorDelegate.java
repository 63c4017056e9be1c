package com.alibaba.mtl.appmonitor;

/**
 * Stand-in for the Alibaba app-monitor (analytics) SDK, which is not served. The app reads only its
 * debug switch: off, as in a release build, so the message rows' debug-only translate tap stays off.
 */
public class AppMonitorDelegate {
    public static boolean IS_DEBUG = false;
}
