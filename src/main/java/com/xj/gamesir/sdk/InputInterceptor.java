/*
 * Static fields shared between the app and the SDK and written and read directly: connection
 * flags, the auto-connect switch, the scan duration and a fixed sdk type.
 */
package com.xj.gamesir.sdk;

/**
 * State the app sets and the SDK reads: the connection flags of the gamepad and the scan settings.
 */
public class InputInterceptor {
    // Sdk type 1 is the X2 mode, whose extended, keyboard and touch reports the USB parser handles.
    private static int sdkType = 1;

    // Forwards Bluetooth ACL connections to the app's listener while set.
    public static boolean isAutoConnect = false;
    // A gamepad is connected over BLE or USB.
    public static boolean gamesirGCMConnected = false;
    public static boolean gamesirBLEConnected = false;
    public static boolean gamesirUSBGCMConnected = false;
    // How long a BLE scan runs, in ms.
    public static long scanTime = 10000L;

    /**
     * Nothing in the class assigns sdkType, so this always returns 1.
     */
    public static int getSdkType() {
        return sdkType;
    }
}
