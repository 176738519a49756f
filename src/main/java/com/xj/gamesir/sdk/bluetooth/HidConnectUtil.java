/*
 * Works with the system's HID host profile through a short-lived proxy. withProxy asks the default
 * adapter for the profile and runs one task when the proxy connects, closing it right after. Every
 * call therefore gets its own proxy, and results arrive later on the listener. Bond removal and
 * USB enumeration work without a proxy.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.xj.gamesir.sdk.usb.UsbHidDevice;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Gamepads over the system's HID host profile, and the GameSir USB HID devices.
 */
public class HidConnectUtil {
    // BluetoothProfile.HID_HOST, hidden from apps.
    private static final int INPUT_DEVICE = 4;

    public interface GetHidConnectListListener {
        void getSuccess(ArrayList<BluetoothDevice> list);
    }

    /**
     * One action run against a connected profile proxy.
     */
    private interface ProxyTask {
        void run(BluetoothProfile proxy);
    }

    private final Context context;

    public HidConnectUtil(Context context) {
        this.context = context;
    }

    /**
     * Hands the listener the devices connected over the HID host profile, once the profile's
     * proxy is there. Nothing is handed on without Bluetooth.
     */
    public void getHidConnectList(final GetHidConnectListListener listener) {
        withProxy(new ProxyTask() {
            @Override
            public void run(BluetoothProfile proxy) {
                // The list is copied, so the listener can keep it after the proxy is closed.
                listener.getSuccess(new ArrayList<>(proxy.getConnectedDevices()));
            }
        });
    }

    /**
     * Asks the HID host profile to connect the device, through its hidden connect method.
     */
    public void connect(final BluetoothDevice device) {
        withProxy(new ProxyTask() {
            @Override
            public void run(BluetoothProfile proxy) {
                try {
                    // connect is looked up on the proxy's runtime class. If it cannot be found or
                    // called, the failure is logged, not thrown.
                    proxy.getClass().getMethod("connect", BluetoothDevice.class).invoke(proxy, device);
                } catch (Exception e) {
                    LogUtil.e(GamesirUtil.LOGTAG, "hid connect failed: " + e);
                }
            }
        });
    }

    /**
     * Removes the device's bond, through its hidden removeBond method.
     */
    public void unpairDevice(BluetoothDevice device) {
        try {
            // Any failure, including a missing method, is only logged; the caller gets no result.
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            LogUtil.e(GamesirUtil.LOGTAG, "removeBond failed: " + e);
        }
    }

    public static ArrayList<UsbHidDevice> getUsbHidDeviceList(Context context) {
        try {
            // A failure gives an empty list, never null.
            return new ArrayList<>(Arrays.asList(UsbHidDevice.enumerate(context, 0, 0)));
        } catch (Exception e) {
            LogUtil.e(GamesirUtil.LOGTAG, "usb enumerate failed: " + e);
            return new ArrayList<>();
        }
    }

    private void withProxy(final ProxyTask task) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the task never runs, so a listener is never called.
        if (adapter == null) {
            return;
        }
        // getProfileProxy returns at once, and the task runs later when the profile's service
        // connects.
        adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                task.run(proxy);
                // Closed right after the task, so a task must finish all use of the proxy inside
                // run.
                adapter.closeProfileProxy(profile, proxy);
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, INPUT_DEVICE);
    }
}
