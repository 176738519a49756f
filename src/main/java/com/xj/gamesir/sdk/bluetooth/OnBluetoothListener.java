/*
 * Callbacks the app supplies for Bluetooth events in four groups: discovery, bonding, and HID and
 * SPP connections. Every callback except search start and search over receives the BluetoothDevice
 * concerned, and HostExample's proxy relies on that when it reads a[0] as a device whenever
 * arguments are present.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Implemented by the app and handed to BluetoothBroadcastReceiver, which calls it for discovery,
 * bond, HID and SPP events.
 */
public interface OnBluetoothListener {
    void onSearchStart();

    void onDeviceFound(BluetoothDevice device);

    void onSearchOver();

    void onBondedSuccess(BluetoothDevice device);

    void onBondedFaild(BluetoothDevice device);

    void onUnBonded(BluetoothDevice device);

    void onHidConnected(BluetoothDevice device);

    void onHidDisConnected(BluetoothDevice device);

    void onSPPConnected(BluetoothDevice device);

    void onSPPDisConnected(BluetoothDevice device);
}
