/*
 * Callback interface through which a USB gamepad reports its connection state.
 */
package com.xj.gamesir.sdk.usb;

/**
 * Told of a USB gamepad's connection state: 2 connected, 3 failed, 0 disconnected.
 */
public interface USBStateCallback {
    void onConnectionStateChange(UsbHidDevice device, int state);
}
