/*
 * Name checks that decide which Bluetooth devices the SDK treats as its gamepads, and the SDK's
 * log tag.
 */
package com.xj.gamesir.sdk.bluetooth;

/**
 * Names the SDK knows its gamepads by.
 */
public class GamesirUtil {
    public static final String LOGTAG = "GamesirSDK";

    // Name parts of the gamepads that are supported over BLE, in lower case.
    private static final String[] SUPPORTED_NAMES = {"gamesir", "mgv2100_", "mgv2110_", "migu-m1_"};

    /**
     * True for a GameSir gamepad's Bluetooth name, as bonded, HID or SPP devices report it.
     */
    public static boolean checkHidDeviceName(String name) {
        // "Gamesir-G3s" lowercases to "gamesir-g3s" and matches; null gives false.
        return name != null && name.toLowerCase().contains("gamesir");
    }

    /**
     * True for the name of a gamepad the SDK connects over BLE; false for null.
     */
    public static boolean isDeviceSupport(String name) {
        // A substring match on the lowercased name, so "MGV2100_ABC" matches "mgv2100_".
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase();
        for (String supported : SUPPORTED_NAMES) {
            if (lower.contains(supported)) {
                return true;
            }
        }
        return false;
    }
}
