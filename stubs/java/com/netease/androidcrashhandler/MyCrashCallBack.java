// Stand-in of the crash-reporting library's callback (com.netease.androidcrashhandler), written for this
// project from the calls in CrashHunter4U3D: the game implements it to be told of an uncaught exception.
package com.netease.androidcrashhandler;

public interface MyCrashCallBack {
    /** Called after the crash report is posted, before the previous uncaught-exception handler runs. */
    void crashCallBack(Thread thread, Throwable ex);
}
