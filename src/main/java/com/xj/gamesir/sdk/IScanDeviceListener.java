/*
 * Single-method callback through which a scan's results reach the app as FoundDevice entries.
 */
package com.xj.gamesir.sdk;

import java.util.ArrayList;

/**
 * Implemented by the app to get the gamepads a scan has found, connected ones first.
 */
public interface IScanDeviceListener {
    void scanCallback(ArrayList<FoundDevice> foundDevices);
}
