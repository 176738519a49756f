/*
 * Holds the single process-wide link between a USB HID gamepad and the bound USBDeviceService.
 * Each autoConnectToUSB variant accepts a device only if its product name contains a fixed
 * substring, ignoring case, and then stores that device. If the service is not yet bound it binds
 * it; otherwise it asks the service to connect the device directly. The service-connection
 * callback finishes the first connect using the stored device, so the device must be stored before
 * binding. Disconnect and detach requests reach the service only while it is bound.
 */
package com.xj.gamesir.sdk.usb;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;

public class USBInstance {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static USBInstance instance;
    public static final String TAG = USBInstance.class.getName();
    /**
     * Last accepted device. The service callback reads it when binding completes.
     */
    private UsbHidDevice device;
    private Context context;

    /**
     * Null until the bind completes, and again after the service disconnects. It decides whether a
     * connect goes through bindService or straight to the service.
     */
    private USBDeviceService deviceService;

    private USBInstance() {
    }

    public static USBInstance getInstance() {
        if (instance == null) {
            instance = new USBInstance();
        }
        return instance;
    }


    public boolean autoConnectToUSB(Context context) {
        LogUtil.d(GamesirUtil.LOGTAG, "BluetoothInstance -->connectToUSB() id = " + Thread.currentThread().getId());

        this.context = context;
        boolean isSuccess = true;


        // In enumerate, vendor and product 0 act as wildcards, so the first HID wrapper of any
        // device passing the name check is taken.
        UsbHidDevice hidDevice = UsbHidDevice.factory(context, 0, 0);


        // When nothing is found, the method returns false without touching the stored device or
        // service; only the stored context is replaced.
        if (hidDevice == null || hidDevice.getUsbDevice() == null) {
            LogUtil.d(GamesirUtil.LOGTAG, "autoConnectToUSB failure device is null");
            isSuccess = false;
        } else {
            // Both strings are lowercased, so the match ignores case, and a null product name
            // counts as a mismatch.
            if (hidDevice.getUsbDevice().getProductName() == null || !hidDevice.getUsbDevice().getProductName().toLowerCase().contains("GameSir-X2 Type-C".toLowerCase())) {
                isSuccess = false;
                LogUtil.d(GamesirUtil.LOGTAG, "autoConnectToUSB failure get device name is：" + hidDevice.getUsbDevice().getProductName());
            } else {
                device = hidDevice;
                if (deviceService == null) {
                    Intent intent = new Intent(this.context, USBDeviceService.class);
                    // Binding through the application context ties the binding to the application
                    // rather than to the caller, and BIND_AUTO_CREATE starts the service if
                    // needed. The actual connect waits for onServiceConnected.
                    this.context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    deviceService.connect(device);
                }

            }
        }


        return isSuccess;
    }

    /**
     * Same acceptance and connect path as the other variant, but for a device the caller already
     * holds, and the failure reasons are not logged.
     */
    public boolean autoConnectToUSB(Context context, UsbHidDevice hidDevice) {
        LogUtil.d(GamesirUtil.LOGTAG, "BluetoothInstance -->connectToUSB() id = " + Thread.currentThread().getId());

        this.context = context;
        boolean isSuccess = true;

        if (hidDevice == null || hidDevice.getUsbDevice() == null) {
            isSuccess = false;
        } else {

            if (hidDevice.getUsbDevice().getProductName() == null || !hidDevice.getUsbDevice().getProductName().toLowerCase().contains("GameSir-X2 Type-C".toLowerCase())) {
                isSuccess = false;
            } else {
                device = hidDevice;
                if (deviceService == null) {
                    Intent intent = new Intent(this.context, USBDeviceService.class);
                    this.context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    deviceService.connect(device);
                }
            }
        }

        return isSuccess;
    }


    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogUtil.d(GamesirUtil.LOGTAG, "autoConnectToUSB  --- onServiceConnected");
            LogUtil.o("onServiceConnected");
            deviceService = ((USBDeviceService.LocalBinder) iBinder).getService();
            LogUtil.o("onServiceConnected  2");
            // Completes the connect requested before binding, using whichever device was stored
            // last.
            deviceService.connect(device);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the next autoConnectToUSB bind again instead of calling
            // a service that is gone.
            deviceService = null;
        }
    };

    /**
     * Reads up to six bytes by taking two hex digits every three characters, so any single
     * separator is skipped. For example, "0A:1B" gives 0x0A and 0x1B, and the remaining four bytes
     * stay 0.
     */
    private byte[] parseHexBytes(String mac) {
        byte[] bytes = new byte[6];
        int size = mac.length();
        int idx = 0;
        // 每两个字符串转为一个十六进制
        for (int i = 0; i < size && idx < 6; i += 3) {
            String hex = mac.substring(i, i + 1) + mac.substring(i + 1, i + 2);
            bytes[idx] = (byte) Integer.parseInt(hex, 16);
            idx++;
        }
        return bytes;
    }


    /**
     * Reaches the service only if it is bound; otherwise the call just records the context.
     */
    public void disConnectUSB(Context context) {
        this.context = context;
        LogUtil.d(GamesirUtil.LOGTAG, "----disUSBConnect  ");

        if (deviceService != null) {
            deviceService.disconnect();
        }

    }

    public void onUSBDeviceDetached(Context context) {
        LogUtil.d(GamesirUtil.LOGTAG, "----onUSBDeviceDetached  ");
        if (deviceService != null) {
            deviceService.onUSBDeviceDetached();
        }

    }


}
