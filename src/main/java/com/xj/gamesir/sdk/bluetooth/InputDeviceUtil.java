/*
 * Filters the system's input devices down to physical gamepads and joysticks. As a side effect it
 * stores the name of the last match in MyWindowManager.conn_dev_name.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.content.Context;
import android.view.InputDevice;

import com.xj.gamesir.sdk.floatwindow.MyWindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The gamepads among the system's input devices.
 */
public class InputDeviceUtil {
    /**
     * Lists the gamepads and joysticks. The name of the last one found becomes the name the
     * connection log shows; with none found, the name of the one seen before stays.
     */
    public static List<InputDevice> updateInputDeviceList(Context context) {
        List<InputDevice> gamepads = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            // Skips ids whose device went away between getDeviceIds and getDevice, and also skips
            // virtual devices.
            if (device == null || device.isVirtual()) {
                continue;
            }
            int sources = device.getSources();
            // Compares against the whole source constant, because gamepad and joystick share class
            // bits with other sources. A plain nonzero test would also accept other button sources
            // such as a keyboard.
            if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                gamepads.add(device);
                MyWindowManager.conn_dev_name = device.getName();
            }
        }
        return gamepads;
    }
}
