/*
 * Static holders for the floating window's connection state: updateConnLog() replaces the log line
 * and logs it, and updateConnIcon() recomputes the icon flag from the input devices and the BLE
 * flag.
 */
package com.xj.gamesir.sdk.floatwindow;

import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.InputDeviceUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;

/**
 * The connection state the SDK's floating window shows: the name of the gamepad, the last line of
 * the connection log and whether the connected icon is lit. No window is drawn here.
 */
public class MyWindowManager {
    /**
     * Public and static, so any caller may overwrite these directly; the strings start empty, not
     * null.
     */
    public static String conn_dev_name = "";
    public static String connLog = "";
    public static boolean connIconOn = false;

    public static void updateConnLog(String text) {
        connLog = text;
        LogUtil.d(GamesirUtil.LOGTAG, "conn log: " + text);
    }

    /**
     * Lit while a gamepad is among the input devices or connected over BLE. The USB flags are not
     * read: a USB detach updates the icon before the USB service clears them.
     */
    public static void updateConnIcon() {
        connIconOn = !InputDeviceUtil.updateInputDeviceList(null).isEmpty() || InputInterceptor.gamesirBLEConnected;
    }
}
