/*
 * Robolectric tests of the static Common helpers. They cover the deep-link launcher, device brand
 * and free disk space, the notch size read from a display cutout under different rotations, and
 * the process memory figure.
 */
package com.weltabex.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.Surface;
import android.view.ViewRootImpl;

import host.ShadowProcessMemory;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void joinQQGroupStartsDeepLinkOrGivesError() {
        // With activity checking on, a start with no matching activity fails, so joinQQGroup
        // returns null until a handler for the scheme is registered.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNull(Common.joinQQGroup(activity, "k1"));
        ComponentName chat = new ComponentName("chat.app", "chat.app.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mqqopensdkapi");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chat, filter);
        assertEquals("true", Common.joinQQGroup(activity, "k2"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The key is appended percent-encoded as the last query parameter.
        assertTrue(started.getDataString().endsWith("%26k%3Dk2"));
    }

    @Test
    public void deviceInfo() {
        ShadowBuild.setBrand("TestBrand");
        ShadowBuild.setManufacturer("TestMaker");
        assertEquals("TestBrand", Common.getDeviceBrand());
        assertEquals("TestMaker", Common.getDeviceManufacture());
        long free = Common.getFreeDiskSpace();
        assertTrue(free > 0);
        // The delta 256L << 20 is 268435456 bytes, 256 MiB, which allows for disk use between the
        // two reads.
        assertEquals(new File("target").getFreeSpace(), free, 256L << 20);
    }

    private void setCutout(int left, int right) {
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        // A copy of the current insets state, with a cutout of the given left and right widths, is
        // pushed into the controller; idling the main looper lets it reach the window.
        InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
        state.setDisplayCutout(new DisplayCutout(Insets.of(left, 0, right, 0), null, null, null, null));
        root.getInsetsController().onStateChanged(state);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void notchSizeFromCutout() {
        // No cutout has been set yet, so there is no size.
        assertNull(Common.getNotchSize(activity));
        setCutout(30, 50);
        assertArrayEquals(new int[]{30, 50}, Common.getNotchSize(activity));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertArrayEquals(new int[]{30, 50}, Common.getNotchSize(activity));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // At 270 degrees the two sides come back swapped, 30,50 turning into 50,30, while 90 keeps
        // them as they are.
        assertArrayEquals(new int[]{50, 30}, Common.getNotchSize(activity));
    }

    @Test
    @Config(shadows = ShadowProcessMemory.class)
    public void memoryIsThisProcessTotalPss() {
        int kb = Common.GetMemory(activity);
        // The figure is in kilobytes, so it is bounded by the maximum heap divided by 1024.
        assertTrue(kb > 0 && kb <= Runtime.getRuntime().maxMemory() / 1024);
    }
}
