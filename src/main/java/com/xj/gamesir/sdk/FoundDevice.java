/*
 * Carries one found gamepad between scans, the app and the services: the device, its name, RSSI
 * and connect flags. Custom serialization writes a BluetoothDevice as its address and looks it up
 * again from the default adapter on read. This lets an instance travel as a Serializable Intent
 * extra, as GamesirService reads it from SPP_DEVICE.
 */
package com.xj.gamesir.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.xj.gamesir.sdk.usb.UsbHidDevice;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A gamepad found by a scan or among the bonded or connected devices: a BluetoothDevice or a
 * UsbHidDevice, its RSSI (0 when not scanned) and its connect-state flags (1 HID, 2 BLE, 8 USB).
 * A BluetoothDevice is not Serializable: in an Intent it travels as its address.
 */
public class FoundDevice implements Serializable {
    private String deviceName;
    /**
     * transient, so defaultWriteObject skips it; writeObject and readObject handle the device
     * themselves.
     */
    private transient Object device;
    private int deviceRssi;
    private int connectStatus;

    public FoundDevice(String deviceName, Object device, int deviceRssi) {
        this.deviceName = deviceName;
        this.device = device;
        this.deviceRssi = deviceRssi;
    }

    public FoundDevice(Object device, int deviceRssi, int connectStatus) {
        // The name comes from the device itself. Anything other than a BluetoothDevice or
        // UsbHidDevice throws ClassCastException in nameOf, and null throws NullPointerException.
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

    /**
     * Only a BluetoothDevice has an address; a UsbHidDevice gives null.
     */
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

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Written after the default fields, and readObject must read it back in the same order. A
        // UsbHidDevice is written as it is, so it must itself be Serializable.
        out.writeObject(device instanceof BluetoothDevice ? ((BluetoothDevice) device).getAddress() : device);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        Object read = in.readObject();
        // A String is an address that writeObject wrote, and it becomes a BluetoothDevice again
        // through the default adapter. Anything else is restored unchanged.
        device = read instanceof String ? BluetoothAdapter.getDefaultAdapter().getRemoteDevice((String) read) : read;
    }
}
