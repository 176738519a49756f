/*
 * Thin wrappers over android.util.Log at four levels, plus o, which logs at debug level under
 * GamesirUtil.LOGTAG.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.util.Log;

/**
 * The SDK's log: tagged levels, and o for lines under the SDK's own tag.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void o(String msg) {
        Log.d(GamesirUtil.LOGTAG, msg);
    }
}
