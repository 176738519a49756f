/*
 * Static device helpers for opening a group-join URI, reading free space on the data partition,
 * the brand and manufacturer, left and right notch insets corrected for rotation, and this
 * process's memory use. No method keeps state. The disk, memory and URI helpers catch failures and
 * return -1, 0 or the exception message instead of throwing.
 */
package com.weltabex.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;

public final class Common {
    private static final String TAG = "Unity";

    /**
     * The key is appended to the fixed URI without encoding. The method returns the string "true"
     * once startActivity accepts the intent. Otherwise it returns the exception's message, which
     * may be null, for example when no installed app handles the URI.
     */
    public static String joinQQGroup(Activity activity, String key) {
        Intent intent = new Intent();
        String url = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key;
        Log.v(TAG, url);
        intent.setData(Uri.parse(url));
        try {
            activity.startActivity(intent);
            return "true";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * 获取剩余储存空间大小
     * @return 剩余储存空间大小（单位: 字节）, 出错时返回-1
     */
    public static long getFreeDiskSpace() {
        // This stays -1 only when reading the data directory throws; File.getFreeSpace itself
        // returns 0 for a path that does not name a partition.
        long freeSpace = -1;

        try {
            File path = Environment.getDataDirectory();

            freeSpace = path.getFreeSpace();

        } catch (Throwable e) {
            Log.v(TAG, e.getLocalizedMessage());
        }
        return freeSpace;
    }

    /**
     * 获取手机的品牌
     * @return 手机品牌名称
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * 获取手机的生产厂商
     * @return 生产厂商名称
     */
    public static String getDeviceManufacture() {
        return Build.MANUFACTURER;
    }

    /**
     *
     * @param activity unity当前的activity
     * @return 数组[0] 代表左边刘海屏的宽度, 数组[1] 代表右边刘海屏的宽度, 如果返回null，代表不是刘海屏, 单位：(px) 像素
     */
    public static int[] getNotchSize(Activity activity){
        if (!NotchHelper.hasNotch(activity)){
            Log.e(TAG, "+++ 73 getNotchSize NotchHelper.hasNotch is false.");
            return null;
        }else {
            // The insets come straight from NotchHelper as {left, right}. The swap below runs only
            // when isNotchOfficialSupport is true and the display is at 270 degrees, so {0, 80}
            // becomes {80, 0}.
            int[] ret = new int[]{NotchHelper.getSafeInsetLeft(activity), NotchHelper.getSafeInsetRight(activity)};

            if (NotchHelper.isNotchOfficialSupport()) {
                WindowManager w = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                if (w != null) {
                    Display d = w.getDefaultDisplay();
                    if (d != null) {
                        // 旋转270度时左右互换
                        if (d.getRotation() == Surface.ROTATION_270){
                            int tmp = ret[0];
                            ret[0] = ret[1];
                            ret[1] = tmp;
                        }
                    }
                }
            }

            return ret;
        }
    }

    /**
     * 获取当前app内存占用, 单位：(kB)千字节, 出错时返回0
     */
    public static int GetMemory(Activity activity) {
        try {

            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager =  (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            android.os.Debug.MemoryInfo[] memInfo = mActivityManager.getProcessMemoryInfo(new int[]{pid});
            // Total PSS is in kilobytes; a null activity manager or an empty result throws here
            // and falls through to return 0.
            return memInfo[0].getTotalPss();

        } catch (Exception e) {
            Log.v(TAG, e.getLocalizedMessage());
        }

        return 0;
    }
}
