package com.xj.gamesir.sdk.usb;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.xj.gamesir.sdk.BitConverter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Device stand-in, not a library: a "GameSir-X2 Type-C" USB gamepad. attach() puts the device (a HID
 * interface with an interrupt IN and an interrupt OUT endpoint, a serial number) into Robolectric's
 * UsbManager; this shadow of UsbDeviceConnection (register it with @Config(shadows=...)) plays the
 * gamepad on the wire: it acknowledges the mode command (0x09, mode), takes the secret switch
 * (0x0b 0x02), answers the key exchange (0x41 ...) with a MAC and key bytes, then streams the input
 * reports given to report(): each one, then the last again every interval, 0x43 plain and 0x44
 * enciphered with the exchanged key.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowGamesirX2 {
    public static final String NAME = "GameSir-X2 Type-C";
    // False plays a gamepad that ignores the mode command.
    public static volatile boolean ackMode = true;
    private static final LinkedBlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();
    private static volatile byte[] state;
    private static volatile byte[] key;
    private static int devices;

    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private volatile boolean closed;
    private boolean secret;

    /** A device of this name and serial with the given interfaces. */
    public static UsbDevice device(String name, String serial, UsbInterface... ifaces) {
        UsbConfiguration config = new UsbConfiguration(1, "", 0x80, 50);
        config.setInterfaces(ifaces);
        return new UsbDevice.Builder("/dev/bus/usb/001/" + (++devices), 0x1234, 0x5678, 0, 0, 0, "Gamepad",
                name, "1.0", new UsbConfiguration[]{config}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /** An interface of the class with an interrupt IN endpoint, then an interrupt OUT one. */
    public static UsbInterface iface(int id, int interfaceClass, int endpoints) {
        UsbInterface iface = new UsbInterface(id, 0, "", interfaceClass, 0, 0);
        UsbEndpoint[] eps = new UsbEndpoint[endpoints];
        for (int i = 0; i < endpoints; i++) {
            eps[i] = new UsbEndpoint(i == 0 ? 0x81 : 0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 4);
        }
        iface.setEndpoints(eps);
        return iface;
    }

    public static UsbDevice gamepad(String serial) {
        return device(NAME, serial, iface(0, UsbConstants.USB_CLASS_HID, 2));
    }

    /** Plugs the device in (a new gamepad: no key, no reports). */
    public static UsbDevice attach(Context ctx, UsbDevice device, boolean permission) {
        ackMode = true;
        reports.clear();
        state = null;
        key = null;
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** The gamepad sends this input report next (0x44 ones go out enciphered). */
    public static void report(byte[] report) {
        reports.add(report);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // Any interface is claimed while the connection is open, and intf and force are ignored;
        // the platform asks the kernel to claim the interface, and that claim can fail.
        return !closed;
    }

    @Implementation
    protected boolean setInterface(UsbInterface intf) {
        return !closed;
    }

    @Implementation
    protected void close() {
        // This only marks the connection closed so that later calls fail; the platform's close()
        // also releases the device's native connection.
        closed = true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (closed) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            command(buffer, length);
            return length;
        }
        // A timeout of 0 here ends the wait after one empty 8 ms poll, whereas the platform's
        // bulkTransfer treats 0 as waiting without limit.
        long end = System.currentTimeMillis() + timeout;
        byte[] data = replies.poll();
        while (data == null && !closed) {
            try {
                data = reports.poll(8, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return -1;
            }
            if (data != null) {
                state = data;
            } else if (state != null) {
                data = state;
            } else if (System.currentTimeMillis() >= end) {
                return -1;
            }
        }
        if (closed) {
            return -1;
        }
        int n = Math.min(length, data.length);
        for (int i = 0; i < n; i++) {
            buffer[i] = (byte) (data[0] == 0x44 && i > 0 ? data[i] ^ key[(i - 1) % key.length] : data[i]);
        }
        return n;
    }

    private void command(byte[] cmd, int length) {
        if (length >= 2 && cmd[0] == 0x09) {
            state = null;
            if (ackMode) {
                replies.add(new byte[]{0x09, cmd[1]});
            }
        } else if (length >= 2 && cmd[0] == 0x0b && cmd[1] == 0x02) {
            secret = true;
        } else if (length >= 2 && cmd[0] == 0x41) {
            int sum = 0;
            for (int i = 0; i < length - 1; i++) {
                sum += cmd[i];
            }
            byte[] reply = new byte[35];
            reply[0] = 0x41;
            if (secret && (byte) sum == cmd[length - 1]) {
                byte[] mac = new byte[6];
                byte[] tt = new byte[26];
                Random random = new Random();
                random.nextBytes(mac);
                random.nextBytes(tt);
                reply[1] = 0x01;
                System.arraycopy(mac, 0, reply, 2, 6);
                System.arraycopy(tt, 0, reply, 8, 26);
                key = BitConverter.intsTobytes(BitConverter.bytesToInts(BitConverter.Concat(mac, tt)));
            }
            replies.add(reply);
        }
    }
}
