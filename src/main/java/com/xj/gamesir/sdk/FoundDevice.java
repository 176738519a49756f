package com.xj.gamesir.sdk;

import android.bluetooth.BluetoothDevice;

import com.xj.gamesir.sdk.usb.UsbHidDevice;

import java.io.Serializable;

/**
 * A gamepad found by a scan or among the bonded or connected devices: a BluetoothDevice or a
 * UsbHidDevice, its RSSI (0 when not scanned) and its connect-state flags (1 HID, 2 BLE, 8 USB).
 */
public class FoundDevice implements Serializable {
    private String deviceName;
    private Object device;
    private int deviceRssi;
    private int connectStatus;

    public FoundDevice(String deviceName, Object device, int deviceRssi) {
        this.deviceName = deviceName;
        this.device = device;
        this.deviceRssi = deviceRssi;
    }

    public FoundDevice(Object device, int deviceRssi, int connectStatus) {
        this(nameOf(device), device, deviceRssi);
        this.connectStatus = connectStatus;
    }

    private static String nameOf(Object device) {
        if (device instanceof BluetoothDevice) {
            return ((BluetoothDevice) device).getName();
        }
        return ((UsbHidDevice) device).getUsbDevice().getProductName();
    }

    public Object getDevice() {
        return device;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceMac() {
        if (device instanceof BluetoothDevice) {
            return ((BluetoothDevice) device).getAddress();
        }
        return null;
    }

    public int getDeviceRssi() {
        return deviceRssi;
    }

    public void setDeviceRssi(int deviceRssi) {
        this.deviceRssi = deviceRssi;
    }

    public int getConnectStatus() {
        return connectStatus;
    }

    public void setConnectStatus(int connectStatus) {
        this.connectStatus = connectStatus;
    }
}
