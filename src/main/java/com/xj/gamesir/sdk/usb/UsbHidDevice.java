/*
 * Wraps one HID interface of an attached USB device and provides a claimed connection with
 * interrupt endpoints for reading and writing. enumerate scans the system device list, filters by
 * vendor, product and a fixed product-name substring, and builds one wrapper for each HID
 * interface with at least two endpoints. The factory methods pick the first match, or the one with
 * a given serial number or device id. open or connect asks for USB permission through a broadcast
 * if needed; openDevice then claims the interface and posts state 2 to the callback on the main
 * thread. Failures post 3 and disconnect posts 0, both through notifyStateChange, which drops the
 * callback after posting.
 */
package com.xj.gamesir.sdk.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.xj.gamesir.sdk.bluetooth.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UsbHidDevice implements Serializable {

    // Broadcast action carrying the result of the USB permission request.
    private static final String usbPermissionAction = "com.android.example.USB_PERMISSION";

    /**
     * Set only by a successful openDevice and cleared by notifyStateChange. It decides whether a
     * non-failure state is posted at all.
     */
    private boolean connected = false;
    private boolean connecting = false;

    private UsbDevice usbDevice;
    private UsbInterface usbInterface;
    private UsbManager usbManager;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;

    public UsbManager getmUsbManager() {
        return usbManager;
    }

    public UsbInterface getmUsbInterface() {
        return usbInterface;
    }

    private UsbDeviceConnection connection;

    private Handler handler;
    private USBStateCallback callback;

    public boolean isConnected() {
        return connected;
    }

    /**
     * Picks the first interrupt IN endpoint and the first interrupt OUT endpoint of the interface,
     * appending each pick to msg. Either stays null if the interface has no such endpoint, and
     * write then returns -1 when OUT is missing.
     */
    public UsbHidDevice(UsbDevice device, UsbInterface iface, UsbManager manager) {
        usbDevice = device;
        usbInterface = iface;
        usbManager = manager;
        int direction;
        int type;
        Log.i("xiaoji", "mUsbInterface.getEndpointCount():" + usbInterface.getEndpointCount());
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            direction = ep.getDirection();
            type = ep.getType();
            Log.i("xiaoji", i + " dir:" + (direction == UsbConstants.USB_DIR_IN ? "USB_DIR_IN" : (direction == UsbConstants.USB_DIR_OUT ? "USB_DIR_OUT" : direction)) + " type:" + type);
            if (inEndpoint == null && direction == UsbConstants.USB_DIR_IN
                    && type == UsbConstants.USB_ENDPOINT_XFER_INT) {

                inEndpoint = ep;
                msg += "  endpoint:" + i + " In\r\n";

            }
            if (outEndpoint == null && direction == UsbConstants.USB_DIR_OUT
                    && type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                outEndpoint = ep;
                msg += "  endpoint:" + i + " Out\n";
            }
        }
    }


    /**
     * Shared by all instances and reset at the start of each enumerate. It therefore describes the
     * latest scan plus the endpoints found by wrappers built since then.
     */
    public static String msg = "";

    public static UsbHidDevice[] enumerate(Context ctx, int vendorId, int productId)
            throws Exception {
        msg = "";

        UsbManager manager = (UsbManager) ctx.getApplicationContext()
                .getSystemService(Context.USB_SERVICE);
        // The factory methods catch this, print it and return null.
        if (manager == null)
            throw new Exception("no usb service");

        Map<String, UsbDevice> devices = manager.getDeviceList();
        List<UsbHidDevice> result = new ArrayList<UsbHidDevice>();

        for (UsbDevice usbDevice : devices.values()) {
            UsbInterface usbInterface = null;
            LogUtil.o("enumerate device name:" + usbDevice.getProductName());
            // Zero for vendorId or productId turns that filter off. For example, enumerate(ctx, 0,
            // 0) keeps every device whose product name contains the fixed substring in any case.
            if ((vendorId == 0 || usbDevice.getVendorId() == vendorId)
                    && (productId == 0 || usbDevice.getProductId() == productId)
                    && usbDevice.getProductName() != null
                    && usbDevice.getProductName().toLowerCase().contains("GameSir-X2 Type-C".toLowerCase())) {

            } else {
                continue;
            }


            // Stays empty below API 21, or when reading it throws SecurityException; it is used
            // only for the msg trace.
            String serialNumber = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    serialNumber = usbDevice.getSerialNumber();
                } catch (SecurityException ex) {
                    // Without permission for the device its serial cannot be read yet.
                }
            }
            msg += "vidpid:" + usbDevice.getVendorId() + "/" + usbDevice.getProductId() + "/ interfaceCount:" + usbDevice.getInterfaceCount() + "/sn:" + serialNumber + "\r\n";


            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                usbInterface = usbDevice.getInterface(i);
                Log.e("xiaoji", "usbInterface.getInterfaceClass():" + usbInterface.getInterfaceClass());
                msg += "usbInterface.getInterfaceClass():" + usbInterface.getInterfaceClass() + " getEndpointCount:" + usbInterface.getEndpointCount() + "\r\n";
                // An interface must be of class HID and have at least two endpoints. A device with
                // several qualifying interfaces yields several wrappers that share the same
                // UsbDevice.
                if ((usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_HID) || usbInterface.getEndpointCount() < 2) {
                    continue; // not a hid class. skip it.
                }
                result.add(new UsbHidDevice(usbDevice, usbInterface, manager));
            }
        }


        // Returns an empty array, not null, when nothing matches.
        return result.toArray(new UsbHidDevice[result.size()]);
    }


    /**
     * Returns null when nothing matches or enumeration throws; otherwise returns the first wrapper
     * in the order enumerate built them.
     */
    public static UsbHidDevice factory(Context ctx, int vendorId, int productId) {
        UsbHidDevice ret = null;
        try {
            UsbHidDevice[] dl = enumerate(ctx, vendorId, productId);
            if (dl.length == 0) {
                ret = null;
            } else {
                ret = dl[0];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns null when no enumerated device reports this serial number. A device whose serial is
     * missing or cannot be read is skipped.
     */
    public static UsbHidDevice factory(Context ctx, int vendorId, int productId,
                                       String serialNumber) {
        UsbHidDevice ret = null;
        try {
            UsbHidDevice[] dl = enumerate(ctx, vendorId, productId);
            for (UsbHidDevice d : dl) {
                try {
                    // A null serial makes this call throw, and the catch below moves on to the
                    // next wrapper. A null serialNumber argument never matches.
                    if (d.getSerialNumber().equals(serialNumber)) {
                        ret = d;
                        break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Matches the id UsbManager assigned to the device; returns null when no wrapper has it or
     * enumeration fails.
     */
    public static UsbHidDevice factory(Context ctx, int vendorId, int productId,
                                       int deviceId) {
        UsbHidDevice ret = null;
        try {
            UsbHidDevice[] dl = enumerate(ctx, vendorId, productId);
            for (UsbHidDevice d : dl) {
                if (d.getDeviceId() == deviceId) {
                    ret = d;
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public String getSerialNumber() {

        return usbDevice.getSerialNumber();
    }

    public int getDeviceId() {
        return usbDevice.getDeviceId();
    }


    /**
     * The callback and a main-looper handler are stored first, because openDevice and
     * notifyStateChange post through them, including later from the permission receiver.
     */
    public void open(Context context, USBStateCallback connectCallback) {

        callback = connectCallback;
        handler = new Handler(context.getMainLooper());

        if (!usbManager.hasPermission(usbDevice)) {
            // The intent is limited to this package, and the receiver is registered before the
            // request so the result broadcast is caught.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(usbPermissionAction).setPackage(context.getPackageName()), 0);
            IntentFilter filter = new IntentFilter(usbPermissionAction);
            context.registerReceiver(permissionReceiver, filter);
            usbManager.requestPermission(usbDevice, permissionIntent);
        } else {
            openDevice();
        }


    }


    /**
     * Same steps as open: store the callback and handler, then either request permission or open
     * at once.
     */
    public void connect(Context context, USBStateCallback connectCallback) {

        callback = connectCallback;
        handler = new Handler(context.getMainLooper());

        if (!usbManager.hasPermission(usbDevice)) {
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(usbPermissionAction).setPackage(context.getPackageName()), 0);
            IntentFilter filter = new IntentFilter(usbPermissionAction);
            context.registerReceiver(permissionReceiver, filter);
            usbManager.requestPermission(usbDevice, permissionIntent);
        } else {
            openDevice();
        }


    }


    private void openDevice() {
        // Null when the device cannot be opened, for example without permission; this is reported
        // as state 3.
        connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            notifyStateChange(3);
            return;
        }
        // Passing true forces the claim even if a kernel driver holds the interface. On failure,
        // the opened connection is closed before 3 is reported.
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            notifyStateChange(3);
            return;
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setInterface exists only from API 21, so older systems skip this step.
            connection.setInterface(usbInterface);
        }


        // Set before the post, so a disconnect that arrives right after can already report 0.
        connected = true;


        // Success is posted directly rather than through notifyStateChange, so the callback is
        // kept for later states.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onConnectionStateChange(UsbHidDevice.this, 2);
                }
            }
        });


    }

    /**
     * Acts while connected, or to report a failure (3). It clears the flag, posts the state once,
     * then drops the callback so no later state reaches it.
     */
    private void notifyStateChange(final int stateChanged) {
        // For example, a disconnect after a failed claim posts nothing, because connected is false
        // and 0 is not 3.
        if (connected || stateChanged == 3) {
            connected = false;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onConnectionStateChange(UsbHidDevice.this, stateChanged);
                    }
                    callback = null;
                }
            });
        }

    }


    /**
     * Acts only once a connection object exists. The callback hears 0 only if the device had been
     * connected.
     */
    public void disconnect() {
        if (connection != null) {
            connection.close();
            notifyStateChange(0);
        }
    }

    // write data to the OUT endpoint
    int write(byte[] data) {
        return write(data, 0, data.length);
    }

    int write(byte[] data, int length) {
        return write(data, 0, length);
    }

    /**
     * With skip 0 the caller's array is sent as is; otherwise data from skip up to length is
     * copied, so length acts as an end index. For example, skip 2 and length 10 sends the 8 bytes
     * at indexes 2 to 9, with a 2000 ms timeout.
     */
    int write(byte[] data, int skip, int length) {
        byte[] tmp;
        if (skip != 0) {
            tmp = Arrays.copyOfRange(data, skip, length);
        } else {
            tmp = data;
        }

        if (outEndpoint == null) {
            return -1;
        } else {
            return connection.bulkTransfer(outEndpoint, tmp, length - skip, 2000);
        }

    }


    /**
     * Waits up to timeout ms on the IN endpoint. A count from 0 to maxLength trims the result to
     * the bytes received, while a negative count returns the full maxLength buffer.
     */
    byte[] read(int maxLength, int timeout) {
        int transferred_length;
        byte[] tmp = new byte[maxLength];
        byte[] ret;

        transferred_length = connection.bulkTransfer(inEndpoint, tmp, maxLength, timeout);

        if (transferred_length > -1 && transferred_length <= maxLength) {
            ret = Arrays.copyOfRange(tmp, 0, transferred_length);
        } else {
            ret = tmp;
        }
        return ret;
    }

    /**
     * Handles only the permission action. It unregisters itself, then opens the device if
     * permission was granted or reports 3.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (usbPermissionAction.equals(action)) {
                //使用完后，需要unregisterReceiver，whatever有无获取到权限
                context.unregisterReceiver(this);
                // Here `this` is the anonymous receiver, so the lock is on the receiver object.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // The granted extra, a non-null device extra and a fresh hasPermission check
                    // on the stored device must all hold. The device in the intent is not compared
                    // with the stored one.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null
                            && usbManager.hasPermission(usbDevice)) {
                        openDevice();
                    } else {
                        notifyStateChange(3);
                    }
                }

            }
        }
    };
}
