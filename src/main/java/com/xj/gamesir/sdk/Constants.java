package com.xj.gamesir.sdk;

/**
 * Commands written to the gamepad over BLE.
 */
public class Constants {
    // Turns the gamepad's LED on.
    public static final byte[] CMD_LED_NO = new byte[]{(byte) 0xa5, 0x0f, 0x01};
    // Turns the gamepad's LED off.
    public static final byte[] CMD_LED_OFF = new byte[]{(byte) 0xa5, 0x0f, 0x00};
}
