/*
 * Answers notch queries from the DisplayCutout in the activity's root window insets. getCutout
 * looks up the cutout, and each public query turns a missing one into false or 0. Below API 28,
 * without an activity or window, or before insets exist, every query sees no notch.
 */
package com.weltabex.util;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/**
 * Notch (display cutout) queries over the platform's DisplayCutout, API 28 and up. Insets are in pixels.
 */
public final class NotchHelper {

    public static boolean hasNotch(Activity activity) {
        return getCutout(activity) != null;
    }

    public static int getSafeInsetLeft(Activity activity) {
        DisplayCutout cutout = getCutout(activity);
        return cutout == null ? 0 : cutout.getSafeInsetLeft();
    }

    public static int getSafeInsetRight(Activity activity) {
        DisplayCutout cutout = getCutout(activity);
        return cutout == null ? 0 : cutout.getSafeInsetRight();
    }

    /**
     * API 28 (P) added DisplayCutout, so below that level getCutout returns null without touching
     * the class.
     */
    public static boolean isNotchOfficialSupport() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    private static DisplayCutout getCutout(Activity activity) {
        if (!isNotchOfficialSupport() || activity == null || activity.getWindow() == null) {
            return null;
        }
        View decorView = activity.getWindow().getDecorView();
        // getRootWindowInsets is null until the view is attached, so a query made too early
        // reports no notch.
        WindowInsets insets = decorView.getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }
}
