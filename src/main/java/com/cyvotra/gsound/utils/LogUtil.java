package com.cyvotra.gsound.utils;

import android.util.Log;

/**
 * Logs to android.util.Log and, while DebugHelper may write, to its log file.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        DebugHelper.write("D", tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        DebugHelper.write("I", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        DebugHelper.write("E", tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
        DebugHelper.write("E", tag, msg + " " + Log.getStackTraceString(throwable));
    }
}
