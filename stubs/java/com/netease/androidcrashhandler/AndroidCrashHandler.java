// Stand-in of the crash-reporting library's handler (com.netease.androidcrashhandler), written for this
// project from the calls in CrashHunter4U3D: one shared instance that holds the network part and the
// game's callback, and installs an uncaught-exception handler that posts each crash as a report.
package com.netease.androidcrashhandler;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

public class AndroidCrashHandler {
    private static final String TAG = "AndroidCrashHandler";
    private static AndroidCrashHandler sInstance;

    private final MyNetworkUtils networkUtils = new MyNetworkUtils();
    private volatile MyCrashCallBack callBack;
    private Thread.UncaughtExceptionHandler previous;
    private Context context;

    private final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            handleCrash(thread, ex);
        }
    };

    public static synchronized AndroidCrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new AndroidCrashHandler();
        }
        return sInstance;
    }

    public void setCallBack(MyCrashCallBack callBack) {
        this.callBack = callBack;
    }

    public MyNetworkUtils getNetworkUtils() {
        return networkUtils;
    }

    /** Installs the handler once; the handler that was there before runs after each report. */
    public synchronized void startCrashHandle(Context ctx) {
        context = ctx == null ? null : ctx.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != handler) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    private void handleCrash(Thread thread, Throwable ex) {
        try {
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            MyPostEntity entity = new MyPostEntity(networkUtils.getDefaultPostEntity());
            entity.setParam("error_type", "JAVA_CRASH");
            entity.setParam("thread", thread.getName());
            if (context != null) {
                entity.setParam("package", context.getPackageName());
            }
            entity.setFile(trace.toString(), "crash.txt", "text/plain");
            // The process may end once the previous handler runs: wait for the report to go out.
            networkUtils.postErrorWithDeviceInfo(entity).get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "crash report not sent: " + e);
        }
        MyCrashCallBack cb = callBack;
        if (cb != null) {
            try {
                cb.crashCallBack(thread, ex);
            } catch (Throwable t) {
                Log.e(TAG, "crash callback failed: " + t);
            }
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
