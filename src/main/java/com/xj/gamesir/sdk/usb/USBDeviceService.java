/*
 * Runs an Android bound service that opens a USB HID game controller, performs a handshake that
 * yields a key, then reads the controller's input reports on a background thread and rebroadcasts
 * them as intents. connect() starts an asynchronous open, and its outcome arrives in
 * stateCallback. On success, performHandshake() switches the controller mode, sends a secret
 * command, derives secretKey from the reply and starts ReadThread. Each report passes through
 * handleReport (duplicate filtering and optional decryption) to handleInputPacket, which picks a
 * parser by packet type. The parsers write into the shared buttonStates, axisValues and touchData
 * arrays, which are put on the KEY_CODE_FROM_SERVICE_SDK broadcast. Connection changes are also
 * broadcast and mirrored in InputInterceptor's static flags.
 */
package com.xj.gamesir.sdk.usb;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.xj.gamesir.sdk.BitConverter;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.bluetooth.ble.Gamesir;

import java.security.SecureRandom;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Clients bind to get the instance through LocalBinder and call connect() with a UsbHidDevice; the
 * last unbind closes a connected device. The fields below hold both connection state and the
 * latest decoded input, and they are changed from the USB callback and from the read thread.
 */
@SuppressLint("NewApi")
public class USBDeviceService extends Service {
    private static final String TAG = USBDeviceService.class.getSimpleName();

    private static final boolean DEBUG = false;
    private static final boolean VERBOSE = false;
    private static final boolean ENABLED_DEFAULT = true;

    /**
     * mConnectionState takes one of these three values. readData, the retry loops and ReadThread
     * all test it against STATE_CONNECTED, and connect() uses STATE_CONNECTING to throttle
     * repeated calls.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int INDEX_0 = 0;
    private static final int INDEX_1 = 1;
    private static final int INDEX_2 = 2;
    private static final int INDEX_3 = 3;
    private static final int INDEX_4 = 4;
    private static final int INDEX_5 = 5;
    private static final int INDEX_6 = 6;
    /**
     * Derived in performHandshake from the controller's reply. It is static, so it outlives a
     * single service instance, and while it is null every 0x44 report is dropped.
     */
    private static byte[] secretKey;
    private static String gamesirName = "";

    /**
     * gamesirName comes from getProductName, which can return null; the getter turns that into an
     * empty string.
     */
    public static String getGamesirName() {
        if (gamesirName != null) {
            return gamesirName;
        }
        return "";
    }

    /**
     * Set by stateCallback once the device connects and cleared by disconnect(),
     * onUSBDeviceDetached() and close(). Every read and write goes through it.
     */
    private UsbHidDevice mUsbHidDevice;
    /**
     * Non-null while a read loop is alive. The thread resets it to null when it exits, so
     * startRead() can create a new one.
     */
    private ReadThread readThread;
    /**
     * Eight axis slots: 0 to 3 hold stick or touch-derived values in -1..1, 4 and 5 the two
     * triggers in 0..1, and 6 and 7 direction values of -1, 0 or 1 from the hat or from certain
     * keyboard codes. The same array is reused for every report.
     */
    float[] axisValues = new float[8];
    /**
     * Button flags, 1 for pressed and 0 for released, at the slot numbers the parsers assign.
     * Gamepad packets use slots below 37, and the keyboard parser also uses slots 100 to 166.
     */
    int[] buttonStates = new int[240];
    /**
     * Bitmask built from the hat nibble. Bits 0 to 3 drive buttonStates[10] to [13], and diagonal
     * positions set two bits.
     */
    public int hatchange;
    /**
     * Holds four entries for extended gamepad packets (touch flag, x, y, extra bit) and three for
     * keyboard-mouse packets (wheel, x, y). The parsers reallocate it when the length does not fit
     * the packet type.
     */
    int[] touchData = new int[4];
    /**
     * Decides whether touchData is attached to the broadcast. The extended and keyboard parsers
     * set it, and the plain gamepad parser clears it.
     */
    private boolean hasTouchData = false;
    /**
     * Volatile because stopRead() and startRead() change it from other threads while ReadThread
     * polls it between reads.
     */
    private volatile boolean isRunning = true;
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * matchesExpected compares against this value and returns false while it is empty.
     */
    private String expectedKeyString = "";

    /**
     * Receives the result of UsbHidDevice.open as a numeric state: 2 for connected, 3 for failure,
     * anything else for disconnected. Each case sends its own broadcast with the device's product
     * name.
     */
    private USBStateCallback stateCallback = new USBStateCallback() {

        @Override
        public void onConnectionStateChange(UsbHidDevice dev, int state) {
            // The state becomes CONNECTED before the handshake because every handshake step loops
            // only while the state is connected.
            if (state == 2) {
                LogUtil.i(TAG, "USB Connect success!");
                mConnectionState = STATE_CONNECTED;
                mUsbHidDevice = dev;
                gamesirName = dev.getUsbDevice().getProductName();
                // If the handshake fails, the device is dropped without the success broadcast, and
                // the InputInterceptor flags keep their earlier values.
                if (performHandshake()) {
                    // Marks both the USB-specific flag and the general controller flag as
                    // connected.
                    InputInterceptor.gamesirUSBGCMConnected = InputInterceptor.gamesirGCMConnected = true;
                    final Intent intent = new Intent("ACTION_USB_GCM_CONNECT_SUCCESS");
                    intent.putExtra("DEVICE_NAME", dev.getUsbDevice().getProductName());
                    sendBroadcast(intent);
                } else {
                    disconnect();
                }

            } else if (state == 3) {
                // A failure leaves the InputInterceptor flags as they were; only the state and the
                // failure broadcast change.
                mConnectionState = STATE_DISCONNECTED;
                final Intent intent = new Intent("ACTION_USB_GCM_CONNECT_FAILURE");
                intent.putExtra("DEVICE_NAME", dev.getUsbDevice().getProductName());
                sendBroadcast(intent);
                LogUtil.i(TAG, "USB Connect Failed!");
            } else {
                // The general flag falls back to the Bluetooth LE flag, so it stays true while a
                // BLE controller is still connected.
                mConnectionState = STATE_DISCONNECTED;
                InputInterceptor.gamesirUSBGCMConnected = false;
                InputInterceptor.gamesirGCMConnected = InputInterceptor.gamesirBLEConnected;
                final Intent intent = new Intent("ACTION_USB_GCM_DISCONNECTED");
                intent.putExtra("DEVICE_NAME", dev.getUsbDevice().getProductName());
                sendBroadcast(intent);
                LogUtil.i(TAG, "USB disConnect");
            }
        }
    };

    private String lastText = "";

    /**
     * Binder for in-process clients; getService hands out this service instance directly.
     */
    public class LocalBinder extends Binder {
        public USBDeviceService getService() {
            return USBDeviceService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private byte[] lastData = null;
    private long lastConnectTime = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same LocalBinder instance.
        LogUtil.d(GamesirUtil.LOGTAG, "onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the device when the last client unbinds, but only if it is fully connected (see
        // close()).
        close();
        return super.onUnbind(intent);
    }

    /**
     * Starts an asynchronous open and returns true when the open was started, not when the device
     * is connected. It returns false for a throttled call, a missing device or a product name that
     * does not match.
     */
    public boolean connect(UsbHidDevice dev) {
        LogUtil.o("usb  connnect");
        // Time has whole-second granularity. After an attempt at second 100, a call at 101 is
        // rejected and one at 102 goes ahead, so a CONNECTING state that never resolves can be
        // retried after about two seconds.
        long now = System.currentTimeMillis() / 1000;
        if (mConnectionState == STATE_CONNECTING) {
            LogUtil.d(GamesirUtil.LOGTAG, "current is STATE_CONNECTING");
            if (now - lastConnectTime < 2) {
                LogUtil.o("usb  connnect return false");
                return false;
            }
        }
        if (dev == null || dev.getUsbDevice() == null) {
            LogUtil.o("usb  connnect device = = null return false");
            return false;
        }
        String devName = dev.getUsbDevice().getProductName();
        // A device is accepted only if its product name contains the fixed model string, compared
        // in lower case. A device without a product name is rejected.
        if (devName == null || !devName.toLowerCase().contains("GameSir-X2 Type-C".toLowerCase())) {
            LogUtil.e(TAG, "usb  connnect failure usb device name:" + devName);
            return false;
        }
        LogUtil.o("usb  connnect 1");
        // The attempt time and the CONNECTING state are recorded before open(), so a second call
        // during the open is throttled.
        lastConnectTime = now;
        mConnectionState = STATE_CONNECTING;
        dev.open(getApplicationContext(), stateCallback);
        LogUtil.d(GamesirUtil.LOGTAG, "start call device.open");
        return true;
    }

    /**
     * 字节数组转换成十六进制的字符串
     */
    public static String bytesToHexString(byte[] array) {
        StringBuilder hs = new StringBuilder("");
        StringBuilder hv;
        String fHex = null;
        // Each byte is masked to 0..255 and written as two lowercase hex digits followed by a
        // space, so {0x0A, (byte) 0xFF} gives "0a ff ". A null or empty array returns null, not an
        // empty string.
        if (array != null && array.length > 0) {
            for (int i = 0; i < array.length; i++) {
                if (i == 0) {
                    hs.append("");
                } else {
                    hs.append("");
                }
                hv = new StringBuilder(Integer.toHexString(array[i] & 0xFF));
                if (hv.length() < 2) {
                    hs.append(0);
                }
                hs.append(hv);
                hs.append(" ");
            }
            fHex = hs.toString();
        }
        return fHex;
    }

    /**
     * 整型数组转换成十六进制的字符串
     */
    public static String intArratToHexString(int[] array) {
        StringBuilder hs = new StringBuilder("");
        StringBuilder hv;
        String fHex = null;
        if (array != null && array.length > 0) {
            for (int i = 0; i < array.length; i++) {
                if (i == 0) {
                    hs.append("");
                } else {
                    hs.append("");
                }
                // Only the low byte of each int is printed, so 0x1FF and -1 both print as ff. The
                // layout and the null or empty handling match bytesToHexString.
                hv = new StringBuilder(Integer.toHexString(array[i] & 0xFF));
                if (hv.length() < 2) {
                    hs.append(0);
                }
                hs.append(hv);
                hs.append(" ");
            }
            fHex = hs.toString();
        }
        return fHex;
    }

    /**
     * Drops the device in any state. mConnectionState is not changed here; only stateCallback sets
     * it back to DISCONNECTED.
     */
    public void disconnect() {
        LogUtil.d(GamesirUtil.LOGTAG, "----call disconnect  ");
        if (mUsbHidDevice != null) {
            mUsbHidDevice.disconnect();
            mUsbHidDevice = null;
        }
    }

    public void onUSBDeviceDetached() {
        LogUtil.d(GamesirUtil.LOGTAG, "----call onUSBDeviceDetached ");
        if (mUsbHidDevice != null) {
            // Asks UsbHidDevice.factory for a device, with both numeric arguments 0. The current
            // device is disconnected only when none is found or the factory returns a different
            // UsbDevice, so a detach event for another device leaves this connection open.
            UsbHidDevice hidDevice = UsbHidDevice.factory(getApplicationContext(), 0, 0);
            if (hidDevice == null || hidDevice.getUsbDevice() == null ||
                !hidDevice.getUsbDevice().equals(mUsbHidDevice.getUsbDevice())) {
                mUsbHidDevice.disconnect();
                mUsbHidDevice = null;
            }

        }

    }

    public void close() {
        // Unlike disconnect(), this does nothing unless the state is CONNECTED, so a device whose
        // open is still pending is kept.
        if (mUsbHidDevice != null && mConnectionState == STATE_CONNECTED) {
            mUsbHidDevice.disconnect();
            mUsbHidDevice = null;
        }
    }

    private void logError(String msg) {
        LogUtil.e(TAG, msg);
    }

    private void sendAction(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    public byte[] readData(int length) {
        // The timeout of -1 is passed through unchanged to UsbHidDevice.read.
        return readData(length, -1);
    }

    public byte[] readData(int length, int timeOutMs) {
        // When not connected, or without a device, this returns a zero-filled array of the
        // requested length instead of null. sendCommand and changeGamepadMode reject such a reply
        // because its first byte is 0.
        if (mConnectionState != STATE_CONNECTED) {
            LogUtil.w(GamesirUtil.LOGTAG, "readData error mConnectionState != STATE_CONNECTED");
            return new byte[length];
        }

        if (mUsbHidDevice == null) {
            LogUtil.w(GamesirUtil.LOGTAG, "readData error mUsbHidDevice == null");
            return new byte[length];
        }
        return mUsbHidDevice.read(length, timeOutMs);
    }

    public void writeUSBData(byte[] data) {
        try {
            // stopRead only takes effect when ReadThread next checks isRunning, which can be up to
            // its 1000 ms read timeout later. Reading is not restarted here and stays off until
            // the next performHandshake.
            Thread.sleep(300);
            stopRead();
            Thread.sleep(100);
            writeData(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retries while the write reports a negative length. mCount is checked before it is
     * incremented, so there are at most 11 attempts, each after a 5 ms pause. An exception from
     * write is logged and counts as a failed attempt. Returns the last write result, or -1 when
     * connected without a device.
     */
    public int writeData(byte[] data) {
        int mCount = 0;
        int wdataLen = -1;
        while (wdataLen < 0 && mCount <= 10) {
            try {
                if (mUsbHidDevice == null && mConnectionState == STATE_CONNECTED) {
                    return -1;
                }
                // counted before the write so failing attempts also end the retries
                mCount++;
                Thread.sleep(5);
                wdataLen = mUsbHidDevice.write(data);
                if (mCount > 1) {
                    LogUtil.w(GamesirUtil.LOGTAG, "----xxxxx writeData retry status = " + wdataLen);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LogUtil.e(GamesirUtil.LOGTAG, ex.getMessage());
            }
        }
        return wdataLen;
    }

    private void flushWrite(int connIntv) {
        // Writes a zero-length payload using writeData's retries.
        byte[] writeCmd = new byte[]{};
        writeData(writeCmd);
    }

    private void sendGamepadMode(int mode) {
        // Sends the same two-byte mode command as changeGamepadMode, with the mode masked to one
        // byte, but only once and without reading a reply.
        byte[] writeCmd = new byte[]{(byte) 0x09,
            (byte) (mode & 0xff)};
        writeData(writeCmd);
    }

    public void stopRead() {
        // Only clears the flag; the thread leaves its loop after its current read returns.
        isRunning = false;
        LogUtil.d(GamesirUtil.LOGTAG, "stopRead() isRunning = " + isRunning);
    }

    private void startRead() {
        isRunning = true;
        // A new thread is created only when none is alive. If a loop is still running, it keeps
        // going once isRunning is set again.
        if (readThread == null) {
            readThread = new ReadThread();
            readThread.start();
        }
        LogUtil.d(GamesirUtil.LOGTAG, "startRead() isRunning = " + isRunning);
    }

    class ReadThread extends Thread {
        @Override
        public void run() {
            byte[] bValid;
            // Reads reports of up to 29 bytes (32 - 3) with a 1000 ms timeout until the state
            // leaves CONNECTED or stopRead() is called. Each result, including an empty one or a
            // repeat, is filtered in handleReport.
            while (mConnectionState == STATE_CONNECTED && isRunning) {
                bValid = readData(32 - 3, 1000);
                handleReport("KEY_CODE_FROM_SERVICE_SDK", bValid);
            }
            readThread = null;
        }
    }

    private void handleReport(String action, byte[] data) {
        // Empty reads, such as a timed-out read, are ignored before the duplicate check, so they
        // do not replace lastData.
        if (data == null || data.length <= 0) {
            return;
        }
        // A report with the same contents as the previous one is dropped, so state is re-parsed
        // and rebroadcast only when the input changes.
        if (Arrays.equals(data, lastData)) {
            // repeated data.
            return;
        }
        lastData = data;
        // The first byte selects the report type: 0x43 carries plain input and 0x44 carries input
        // that must be decrypted with secretKey. Other ids are ignored.
        int reportId = data[0] & 0xff;
        if (reportId == 0x43) {
            // Drops the report id and masks each byte to 0..255, so 0xFF becomes 255 instead of
            // -1. The parsers rely on these unsigned values for their bit tests and shifts.
            int[] valid_data = new int[data.length - 1];
            for (int i = 0; i < valid_data.length; i++) {
                valid_data[i] = data[i + 1];
            }
            for (int j = 0; j < valid_data.length; j++) {
                valid_data[j] &= 0xFF;
            }
            handleInputPacket(valid_data);
        } else if (reportId == 0x44) {
            // Encrypted reports that arrive before the handshake has produced a key are discarded.
            if (null == secretKey) {
                return;
            }
            int[] validData = new int[(data.length - 1)];
            for (int i = 0; i < data.length - 1; i++) {
                validData[i] = data[i + 1] & 0xff;
            }
            // Decrypted with Gamesir.decryJoytouchDataX2 and the stored key, then masked to 0..255
            // like plain reports.
            int[] dataDecry = Gamesir.decryJoytouchDataX2(validData, secretKey);
            for (int i2 = 0; i2 < dataDecry.length; i2++) {
                dataDecry[i2] = dataDecry[i2] & 0xFF;
            }
            handleInputPacket(dataDecry);
        }
    }

    /**
     * Called from stateCallback right after the state becomes CONNECTED. The steps run in a fixed
     * order: mode change (confirmed by an echo), secret-switch command, then the key request. The
     * read loop starts only afterwards, so it does not read the handshake replies.
     */
    private boolean performHandshake() {
        if (!changeGamepadMode(1, 3)) {
            return false;
        }
        if (!sendSwitchSecret(3)) {
            return false;
        }
        // Get SECRET_KEY
        byte[] bRandom = randomBytes(18);
        byte[] timeMacAddr = longToMacBytes(System.currentTimeMillis() / 1000);
        byte[] response = sendCommand(timeMacAddr, bRandom, 3);
        byte[] mac = new byte[6];
        byte[] tt = new byte[26];
        // A null reply means sendCommand used up its retries.
        if (response == null || mConnectionState != STATE_CONNECTED) {
            return false;
        }

        // Bytes 2 to 7 and 8 to 33 of the 35-byte reply are joined into 32 bytes. These are run
        // through BitConverter's byte-to-int and int-to-byte conversions to form secretKey.
        System.arraycopy(response, 2, mac, 0, mac.length);
        System.arraycopy(response, 8, tt, 0, 26);
        secretKey = BitConverter.intsTobytes(BitConverter.bytesToInts(BitConverter.Concat(mac, tt)));
        startRead();
        return true;
    }

    /**
     * Writes {0x0b, 0x02} up to timesLimit times while connected and succeeds on the first
     * non-negative write result, without reading a reply. Each writeData call retries on its own,
     * so three outer tries allow up to 33 writes.
     */
    private boolean sendSwitchSecret(int timesLimit) {
        int cnt = 0;
        while (cnt < timesLimit && mConnectionState == STATE_CONNECTED) {
            byte[] ack = new byte[]{0x0b, 0x02};
            StringBuilder sb = new StringBuilder();
            sb.append("switchSecret--------->");
            sb.append("\nWrite：");
            for (byte b : ack) {
                sb.append(String.format("", b));
            }
            int ret = writeData(ack);
            LogUtil.o(sb.toString());

            if (ret >= 0) {
                return true;
            }

            cnt++;
        }

        return false;
    }

    /**
     * Sends {0x09, mode}, then an empty write, then waits 50 ms for a 2-byte reply. It succeeds
     * only if the reply echoes 0x09 and the mode: with mode 1, a reply of {0x09, 0x01} returns
     * true. A failed write, or a wrong or zero-filled reply, uses up one of the timesLimit tries.
     */
    private boolean changeGamepadMode(int mode, int timesLimit) {
        int cnt = 0;

        while (cnt < timesLimit && mConnectionState == STATE_CONNECTED) {
            byte[] writeCmd = new byte[]{(byte) 0x09, (byte) (mode & 0xff)};
            StringBuilder sb = new StringBuilder();
            sb.append("changeGamepadMode--------->");
            sb.append("\nWrite：");
            for (byte b : writeCmd) {
                sb.append(String.format("", b));
            }
            int ret = writeData(writeCmd);

            if (ret < 0) {
                cnt++;
                continue;
            }

            byte[] empty = new byte[]{};
            writeData(empty);

            byte[] result = readData(2, 50);
            sb.append("\nread：");
            for (byte b : result) {
                sb.append(String.format("", b));
            }
            LogUtil.o(sb.toString());
            if (result[0] == 0x09
                && result[1] == mode) {
                return true;
            }

            cnt++;
        }

        return false;
    }

    private byte[] sendCommand(byte[] timeMacAddr, byte[] bRandom, int timesLimit) {
        byte[] head = new byte[]{0x41};
        byte end1 = 0x00;
        byte end2 = 0x00;

        // The packet is 0x41, the six time bytes, the random bytes and two zero bytes: 27 bytes
        // for the handshake's 18 random bytes. The checksum byte appended below makes 28.
        byte[] packet = BitConverter.Concat(head, timeMacAddr, bRandom, new byte[]{end1, end2});
        int sum = 0;
        // The loop skips only the last zero byte, so the sum equals the sum over the whole packet.
        // Signed bytes still give the right low byte: 0x41 plus (byte) 0x80 sums to -63, and -63 &
        // 0xff is 0xC1, the same as 65 + 128.
        for (int j = 0; j < packet.length - 1; j++) {
            sum += packet[j];
        }
        byte sumByte = (byte) (sum & 0xff);
        packet = BitConverter.Concat(packet, new byte[]{sumByte});

        int cnt = 0;
        // Each try writes the packet and waits up to 2000 ms for 35 bytes. A reply is accepted
        // only if it starts with 0x41 and its second byte is non-zero; otherwise the try is used
        // up and the packet is resent.
        while (cnt < timesLimit) {
            writeData(packet);
            byte[] dataGet = readData(35, 2000);
            if (dataGet[0] != 0x41 || dataGet[1] == 0x00) {
                cnt++;
                continue;
            } else {
                return dataGet;
            }
        }

        return null;
    }

    @NotNull
    private byte[] longToMacBytes(long seconds) {
        byte[] timeMacAddr = new byte[6];
        byte[] macBytes = BitConverter.GetBytes(seconds);
        for (int k = 0; k < macBytes.length; k++) {
            if ((macBytes[k] & 0xff) != 0) {
                System.arraycopy(macBytes, k, timeMacAddr, 0,
                    Math.min(macBytes.length - k, timeMacAddr.length));
                break;
            }
        }
        return timeMacAddr;
    }

    private byte[] randomBytes(int length) {
        byte[] bRandom = new byte[length];
        // A new SecureRandom instance fills the random part of the key request on each call.
        new SecureRandom().nextBytes(bRandom);
        return bRandom;
    }

    /**
     * Maps an 8-bit value centred at 128 to about -1..1, snapping values beyond ±0.98 to ±1 and
     * values within ±0.02 to 0. So 0 gives -1, 192 gives 0.5, 130 (0.0156) gives 0 and 255 (0.992)
     * gives 1; raw 126 to 130 fall in the dead zone.
     */
    private float normalizeAxis128(int axisValue) {
        float wValue = (axisValue - 128) / 128f;
        if (wValue < -0.98) {
            wValue = -1f;
        }
        if (wValue > 0.98) {
            wValue = 1f;
        }
        if (wValue > -0.02 && wValue < 0.02) {
            wValue = 0;
        }
        return wValue;
    }

    /**
     * Uses the same snapping around a centre of 256 and is applied to 10-bit touch coordinates. So
     * 384 gives 0.5 and 0 gives -1, while any value of 507 or more, up to 1023, returns 1 because
     * it passes the > 0.98 check.
     */
    private float normalizeAxis256(float axisValueXY) {
        float wValueXY = (axisValueXY - 256) / 256;
        if (wValueXY < -0.98) {
            wValueXY = -1;
        }
        if (wValueXY > 0.98) {
            wValueXY = 1;
        }
        if (wValueXY > -0.02 && wValueXY < 0.02) {
            wValueXY = 0;
        }
        return wValueXY;
    }

    /**
     * Uses centre 512 for 10-bit stick values: 0 gives -1, 768 gives 0.5 and 1023 (0.998) gives 1.
     * Raw 502 to 522 fall in the dead zone and give 0.
     */
    private float normalizeAxis512(int axisValueXY) {
        float wValueXY = (axisValueXY - 512) / 512f;
        if (wValueXY < -0.98) {
            wValueXY = -1f;
        }
        if (wValueXY > 0.98) {
            wValueXY = 1;
        }
        if (wValueXY > -0.02 && wValueXY < 0.02) {
            wValueXY = 0;
        }
        return wValueXY;
    }

    private byte[] parseMacAddress(String btMacAddr) {
        // Reads hex digit pairs separated by one character, so AA:BB:CC:DD:EE:FF gives {0xAA,
        // 0xBB, 0xCC, 0xDD, 0xEE, 0xFF}. It stops after six bytes or at the end of the string. A
        // string that ends in the middle of a pair throws StringIndexOutOfBoundsException, and
        // non-hex digits throw NumberFormatException.
        int i = 0;
        int pos = 0;
        byte[] result = new byte[6];
        int eachValueLen = 1;
        int blankLen = 1;
        int len = btMacAddr.length();
        while (pos < len && i < result.length) {
            String num1 = btMacAddr.substring(pos, pos + 1);
            String num2 = btMacAddr.substring(pos + eachValueLen, pos + eachValueLen + eachValueLen);
            result[i] = (byte) Integer.parseInt(num1 + num2, 16);
            pos += eachValueLen + eachValueLen + blankLen;
            i += 1;
        }
        return result;
    }

    private boolean matchesExpected(int[] valid_data) {
        // Returns false while expectedKeyString is empty. Otherwise it formats elements 1 to 6 of
        // the packet into a string and compares that with expectedKeyString, ignoring case.
        boolean ret = false;
        if (!expectedKeyString.equalsIgnoreCase("")) {
            String receiveKeyString = "";
            receiveKeyString += String.format("", valid_data[1],
                valid_data[2], valid_data[3], valid_data[4], valid_data[5], valid_data[6]);
            receiveKeyString = "" + receiveKeyString;

            if (receiveKeyString.equalsIgnoreCase(expectedKeyString)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Dispatches on the packet type in element 0. Every broadcast sets KEY_INDEX 100 and carries
     * the shared buttonStates and axisValues arrays, so receivers see the state left by earlier
     * packets, updated by this one.
     */
    private void handleInputPacket(int[] valid_data) {
        Intent reportIntent = new Intent("KEY_CODE_FROM_SERVICE_SDK");
        switch (valid_data[0]) {
            // Plain gamepad packets are broadcast for any SDK type and never carry touch data.
            case 0x25:
                parseGamepadState(valid_data);
                reportIntent.putExtra("KEY_INDEX", 100);
                reportIntent.putExtra("KEY_CODE", buttonStates);
                reportIntent.putExtra("KEY_3D", axisValues);
                sendBroadcast(reportIntent);
                break;
            case 0xc9:
                // Only for a packet that matches expectedKeyString: a text report built from
                // elements 7 to 19 is put on the intent under KEY_CODE_FROM_SERVICE_STATE_DATA and
                // logged.
                if (matchesExpected(valid_data)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("");
                    for (int b : valid_data) {
                        sb.append(String.format("", b & 0xff));
                    }
                    sb.append("\n数据解析\n硬件版本 =");
                    sb.append(String.format("", valid_data[8], valid_data[7]));
                    sb.append(String.format("", valid_data[10], valid_data[9]));
                    sb.append(String.format("", valid_data[12], valid_data[11]));
                    sb.append("\n");
                    String HARD_VERSION = String.format("", valid_data[14]) + String.format("", valid_data[13]);
                    int code1 = Integer.valueOf(HARD_VERSION, 16);
                    sb.append(code1 + "");
                    sb.append(String.format("", valid_data[15]));
                    sb.append(String.format("", valid_data[16]));
                    sb.append(String.format("", valid_data[17]));
                    sb.append(String.format("", valid_data[18]));
                    sb.append(String.format("", valid_data[19]));
                    reportIntent.putExtra("KEY_CODE_FROM_SERVICE_STATE_DATA", sb.toString());
                    LogUtil.o("" + sb.toString());
                }
                break;
            case 0xa5:
                // Keyboard-mouse packets are parsed only when InputInterceptor reports SDK type 1;
                // otherwise they are dropped.
                if (InputInterceptor.getSdkType() == 1) {
                    parseKeyboardMouse(valid_data);
                    reportIntent.putExtra("KEY_INDEX", 100);
                    reportIntent.putExtra("KEY_CODE", buttonStates);
                    reportIntent.putExtra("KEY_3D", axisValues);
                    reportIntent.putExtra("KEY_TOUCH", hasTouchData ? touchData : null);
                    sendBroadcast(reportIntent);
                }
                break;
            case 0xa1:
            case 0xb1:
            case 0xb0:
            case 0xb2:
                // For these four types, element 1 chooses the layout: 0xc5 is extended with touch
                // and 0xc4 is plain gamepad. Any other value parses nothing but still broadcasts
                // the current arrays. A packet that matches expectedKeyString is skipped.
                if (!matchesExpected(valid_data)) {
                    if (InputInterceptor.getSdkType() == 1) {
                        if (valid_data[1] == 0xc5) {
                            parseExtendedState(valid_data);
                        } else if (valid_data[1] == 0xc4) {
                            parseGamepadState(valid_data);
                        }
                        if (hasTouchData) {
                            LogUtil.i("gamesir", "KEY_TOUCH" + Arrays.toString(touchData));
                        }
                        reportIntent.putExtra("KEY_INDEX", 100);
                        reportIntent.putExtra("KEY_CODE", buttonStates);
                        reportIntent.putExtra("KEY_3D", axisValues);
                        reportIntent.putExtra("KEY_TOUCH", hasTouchData ? touchData : null);
                        sendBroadcast(reportIntent);
                    }
                    break;
                }
        }
    }

    /**
     * Element 3 holds mouse buttons, elements 4 to 7 the 16-bit mouse x and y, element 8 the
     * wheel, element 9 the modifier bits, and elements 10 to 15 six key codes. Each key code is
     * looked up in the chain below and sets one buttonStates slot, and several codes share a slot.
     */
    private void parseKeyboardMouse(int[] valid_data) {
        // Slots 100 to 199 are cleared on every call, before the early return. The lower slots are
        // cleared only after that return.
        for (int i = 100; i < 200; i++) {
            buttonStates[i] = 0;
        }
        // touchData shrinks to three entries here, and a later extended packet grows it back to
        // four.
        hasTouchData = true;
        if (touchData.length != 3) {
            touchData = new int[3];
        }
        if ((valid_data[3] & 0x01) == 0x01) {
            LogUtil.e("", "mouse_left");
            buttonStates[3] = 1;
        } else {
            buttonStates[3] = 0;
        }
        if ((valid_data[3] & 0x02) == 0x02) {
            LogUtil.e("", "mouse_right");
            buttonStates[14] = 1;
        } else {
            buttonStates[14] = 0;
        }
        if ((valid_data[3] & 0x04) == 0x04) {
            LogUtil.e("", "mouse_wheelkey");
            buttonStates[166] = 1;
        } else {
            buttonStates[166] = 0;
        }
        // The (byte) casts sign-extend the values. A wheel value of 0xFF gives -1. For x, element
        // 4 = 0xFF and element 5 = 0xFE give (-1 << 8) | 0xFE = -2, while element 4 = 0x01 and
        // element 5 = 0x00 give 256.
        touchData[0] = (byte) valid_data[8];
        touchData[1] = ((byte) valid_data[4]) << 8 | valid_data[5];
        touchData[2] = ((byte) valid_data[6]) << 8 | valid_data[7];
        LogUtil.e("", "mouse_Wheel:" + touchData[0] + "mouse_x:" + touchData[1] + " mouse_y:" + touchData[2]);

        // keys are only evaluated when none of the first four key slots holds 1
        if (valid_data[10] == 1 || valid_data[11] == 1 || valid_data[12] == 1 || valid_data[13] == 1) {
            // When this return is taken, slots below 100 and axes 6 and 7 keep the values from the
            // previous packet.
            return;
        }
        // Clears each lower slot that the key table can set, plus both direction axes, so keys no
        // longer reported read as 0.
        buttonStates[0] = 0;
        buttonStates[4] = 0;
        buttonStates[5] = 0;
        buttonStates[6] = 0;
        buttonStates[7] = 0;
        buttonStates[10] = 0;
        buttonStates[11] = 0;
        buttonStates[12] = 0;
        buttonStates[13] = 0;
        buttonStates[15] = 0;
        buttonStates[22] = 0;
        buttonStates[23] = 0;
        buttonStates[24] = 0;
        buttonStates[25] = 0;
        buttonStates[26] = 0;
        buttonStates[27] = 0;
        buttonStates[28] = 0;
        buttonStates[29] = 0;
        buttonStates[30] = 0;
        buttonStates[31] = 0;
        buttonStates[32] = 0;
        buttonStates[35] = 0;
        axisValues[6] = 0;
        axisValues[7] = 0;
        // Element 9 is a modifier bitmask in which each slot is set by either of two bits: 0x01 or
        // 0x10 sets slot 2, 0x02 or 0x20 slot 21, 0x04 or 0x40 slot 1, and 0x08 or 0x80 slot 160.
        if ((valid_data[9] & 0x01) == 0x01 || (valid_data[9] & 0x10) == 16) {
            LogUtil.e("", "");
            buttonStates[2] = 1;
        } else {
            buttonStates[2] = 0;
        }
        if ((valid_data[9] & 0x02) == 0x02 || (valid_data[9] & 0x20) == 32) {
            LogUtil.e("", "shift");
            buttonStates[21] = 1;
        } else {
            buttonStates[21] = 0;
        }
        if ((valid_data[9] & 0x04) == 0x04 || (valid_data[9] & 0x40) == 64) {
            LogUtil.e("", "");
            buttonStates[1] = 1;
        } else {
            buttonStates[1] = 0;
        }
        if ((valid_data[9] & 0x80) == 128 || (valid_data[9] & 0x08) == 8) {
            LogUtil.e("", "kb_win");
            buttonStates[160] = 1;
        } else {
            buttonStates[160] = 0;
        }
        // For each of elements 10 to 15, the first matching branch wins, and an unknown code
        // changes nothing. Codes 0x04, 0x07, 0x16 and 0x1a also set axis 6 or 7 to ±1; if two
        // elements drive the same axis, the later element's value stays.
        for (int i = 0; i < 6; i++) {
            if (valid_data[i + 10] == 0x04) {
                LogUtil.e("", "");
                buttonStates[12] = 1;
                axisValues[6] = -1;
            } else if (valid_data[i + 10] == 0x05) {
                LogUtil.e("", "");
                buttonStates[32] = 1;
            } else if (valid_data[i + 10] == 0x06) {
                LogUtil.e("", "");
                buttonStates[30] = 1;
            } else if (valid_data[i + 10] == 0x07) {
                LogUtil.e("", "");
                buttonStates[13] = 1;
                axisValues[6] = 1;
            } else if (valid_data[i + 10] == 0x08) {
                LogUtil.e("", "");
                buttonStates[26] = 1;
            } else if (valid_data[i + 10] == 0x09) {
                LogUtil.e("", "");
                buttonStates[35] = 1;
            } else if (valid_data[i + 10] == 0x0a) {
                LogUtil.e("", "");
                buttonStates[25] = 1;
            } else if (valid_data[i + 10] == 0x10) {
                LogUtil.e("", "");
                buttonStates[23] = 1;
            } else if (valid_data[i + 10] == 0x14) {
                LogUtil.e("", "");
                buttonStates[24] = 1;
            } else if (valid_data[i + 10] == 0x15) {
                LogUtil.e("", "");
                buttonStates[29] = 1;
            } else if (valid_data[i + 10] == 0x16) {
                LogUtil.e("", "");
                buttonStates[11] = 1;
                axisValues[7] = 1;
            } else if (valid_data[i + 10] == 0x1a) {
                LogUtil.e("", "");
                buttonStates[10] = 1;
                axisValues[7] = -1;
            } else if (valid_data[i + 10] == 0x1b) {
                LogUtil.e("", "");
                buttonStates[28] = 1;
            } else if (valid_data[i + 10] == 0x1d) {
                LogUtil.e("", "");
                buttonStates[31] = 1;
            } else if (valid_data[i + 10] == 0x1e || valid_data[i + 10] == 0x59) {
                LogUtil.e("", "");
                buttonStates[4] = 1;
            } else if (valid_data[i + 10] == 0x1f || valid_data[i + 10] == 0x5a) {
                LogUtil.e("", "");
                buttonStates[5] = 1;
            } else if (valid_data[i + 10] == 0x20 || valid_data[i + 10] == 0x5b) {
                LogUtil.e("", "");
                buttonStates[6] = 1;
            } else if (valid_data[i + 10] == 0x21 || valid_data[i + 10] == 0x5c) {
                LogUtil.e("", "");
                buttonStates[7] = 1;
            } else if (valid_data[i + 10] == 0x22 || valid_data[i + 10] == 0x5d) {
                LogUtil.e("", "");
                buttonStates[27] = 1;
            } else if (valid_data[i + 10] == 0x2b) {
                LogUtil.e("", "kb_tab");
                buttonStates[0] = 1;
            } else if (valid_data[i + 10] == 0x2c) {
                LogUtil.e("", "kb_space");
                buttonStates[15] = 1;
            } else if (valid_data[i + 10] == 0x2e) {
                LogUtil.e("", "");
                buttonStates[22] = 1;
            } else if (valid_data[i + 10] == 0x29) {
                LogUtil.e("", "");
                buttonStates[101] = 1;
            } else if (valid_data[i + 10] == 0x3a) {
                LogUtil.e("", "");
                buttonStates[102] = 1;
            } else if (valid_data[i + 10] == 0x3b) {
                LogUtil.e("", "");
                buttonStates[103] = 1;
            } else if (valid_data[i + 10] == 0x3c) {
                LogUtil.e("", "");
                buttonStates[104] = 1;
            } else if (valid_data[i + 10] == 0x3d) {
                LogUtil.e("", "");
                buttonStates[105] = 1;
            } else if (valid_data[i + 10] == 0x3e) {
                LogUtil.e("", "");
                buttonStates[106] = 1;
            } else if (valid_data[i + 10] == 0x3f) {
                LogUtil.e("", "");
                buttonStates[107] = 1;
            } else if (valid_data[i + 10] == 0x40) {
                LogUtil.e("", "");
                buttonStates[108] = 1;
            } else if (valid_data[i + 10] == 0x41) {
                LogUtil.e("", "");
                buttonStates[109] = 1;
            } else if (valid_data[i + 10] == 0x42) {
                LogUtil.e("", "");
                buttonStates[110] = 1;
            } else if (valid_data[i + 10] == 0x43) {
                LogUtil.e("", "");
                buttonStates[111] = 1;
            } else if (valid_data[i + 10] == 0x44) {
                LogUtil.e("", "");
                buttonStates[112] = 1;
            } else if (valid_data[i + 10] == 0x45) {
                LogUtil.e("", "");
                buttonStates[113] = 1;
            } else if (valid_data[i + 10] == 0x46) {
                LogUtil.e("", "");
                buttonStates[114] = 1;
            } else if (valid_data[i + 10] == 0x47) {
                LogUtil.e("", "kb_scroll");
                buttonStates[115] = 1;
            } else if (valid_data[i + 10] == 0x48) {
                LogUtil.e("", "kb_pause");
                buttonStates[116] = 1;
            } else if (valid_data[i + 10] == 0x35) {
                LogUtil.e("", "");
                buttonStates[117] = 1;
            } else if (valid_data[i + 10] == 0x2d) {
                LogUtil.e("", "");
                buttonStates[118] = 1;
            } else if (valid_data[i + 10] == 0x2a) {
                LogUtil.e("", "kb_Backspace");
                buttonStates[119] = 1;
            } else if (valid_data[i + 10] == 0x49) {
                LogUtil.e("", "kb_Insert");
                buttonStates[120] = 1;
            } else if (valid_data[i + 10] == 0x4a) {
                LogUtil.e("", "kb_Home");
                buttonStates[121] = 1;
            } else if (valid_data[i + 10] == 0x4b) {
                LogUtil.e("", "");
                buttonStates[122] = 1;
            } else if (valid_data[i + 10] == 0x54) {
                LogUtil.e("", "");
                buttonStates[124] = 1;
            } else if (valid_data[i + 10] == 0x55) {
                LogUtil.e("", "");
                buttonStates[125] = 1;
            } else if (valid_data[i + 10] == 0x56) {
                LogUtil.e("", "");
                buttonStates[126] = 1;
            } else if (valid_data[i + 10] == 0x57) {
                LogUtil.e("", "");
                buttonStates[127] = 1;
            } else if (valid_data[i + 10] == 0x17) {
                LogUtil.e("", "");
                buttonStates[128] = 1;
            } else if (valid_data[i + 10] == 0x1c) {
                LogUtil.e("", "");
                buttonStates[129] = 1;
            } else if (valid_data[i + 10] == 0x18) {
                LogUtil.e("", "");
                buttonStates[130] = 1;
            } else if (valid_data[i + 10] == 0x0c) {
                LogUtil.e("", "");
                buttonStates[131] = 1;
            } else if (valid_data[i + 10] == 0x12) {
                LogUtil.e("", "");
                buttonStates[132] = 1;
            } else if (valid_data[i + 10] == 0x13) {
                LogUtil.e("", "");
                buttonStates[133] = 1;
            } else if (valid_data[i + 10] == 0x2f) {
                LogUtil.e("", "");
                buttonStates[134] = 1;
            } else if (valid_data[i + 10] == 0x30) {
                LogUtil.e("", "");
                buttonStates[135] = 1;
            } else if (valid_data[i + 10] == 0x4c) {
                LogUtil.e("", "kb_Delete");
                buttonStates[136] = 1;
            } else if (valid_data[i + 10] == 0x4d) {
                LogUtil.e("", "kb_End");
                buttonStates[137] = 1;
            } else if (valid_data[i + 10] == 0x4e) {
                LogUtil.e("", "");
                buttonStates[138] = 1;
            } else if (valid_data[i + 10] == 0x39) {
                LogUtil.e("", "kb_CapsLock");
                buttonStates[139] = 1;
            } else if (valid_data[i + 10] == 0x0b) {
                LogUtil.e("", "");
                buttonStates[140] = 1;
            } else if (valid_data[i + 10] == 0x0d) {
                LogUtil.e("", "");
                buttonStates[141] = 1;
            } else if (valid_data[i + 10] == 0x0e) {
                LogUtil.e("", "");
                buttonStates[142] = 1;
            } else if (valid_data[i + 10] == 0x0f) {
                LogUtil.e("", "");
                buttonStates[143] = 1;
            } else if (valid_data[i + 10] == 0x31) {
                LogUtil.e("", "");
                buttonStates[144] = 1;
            } else if (valid_data[i + 10] == 0x33) {
                LogUtil.e("", "");
                buttonStates[145] = 1;
            } else if (valid_data[i + 10] == 0x34) {
                LogUtil.e("", "");
                buttonStates[146] = 1;
            } else if (valid_data[i + 10] == 0x28 || valid_data[i + 10] == 0x58) {
                LogUtil.e("", "kb_enter");
                buttonStates[147] = 1;
            } else if (valid_data[i + 10] == 0x19) {
                LogUtil.e("", "");
                buttonStates[148] = 1;
            } else if (valid_data[i + 10] == 0x05) {
                LogUtil.e("", "");
                buttonStates[149] = 1;
            } else if (valid_data[i + 10] == 0x11) {
                LogUtil.e("", "");
                buttonStates[150] = 1;
            } else if (valid_data[i + 10] == 0x36) {
                LogUtil.e("", "");
                buttonStates[151] = 1;
            } else if (valid_data[i + 10] == 0x37) {
                LogUtil.e("", "");
                buttonStates[152] = 1;
            } else if (valid_data[i + 10] == 0x38) {
                LogUtil.e("", "");
                buttonStates[153] = 1;
            } else if (valid_data[i + 10] == 0x52) {
                LogUtil.e("", "");
                buttonStates[154] = 1;
            } else if (valid_data[i + 10] == 0x51) {
                LogUtil.e("", "kb_down");
                buttonStates[155] = 1;
            } else if (valid_data[i + 10] == 0x50) {
                LogUtil.e("", "kb_left");
                buttonStates[156] = 1;
            } else if (valid_data[i + 10] == 0x4f) {
                LogUtil.e("", "kb_right");
                buttonStates[157] = 1;
            } else if (valid_data[i + 10] == 0x63) {
                LogUtil.e("", "");
                buttonStates[158] = 1;
            } else if (valid_data[i + 10] == 0x65) {
                LogUtil.e("", "kb_list");
                buttonStates[159] = 1;
            } else if (valid_data[i + 10] == 0x23 || valid_data[i + 10] == 0x5e) {
                LogUtil.e("", "");
                buttonStates[161] = 1;
            } else if (valid_data[i + 10] == 0x24 || valid_data[i + 10] == 0x5f) {
                LogUtil.e("", "");
                buttonStates[162] = 1;
            } else if (valid_data[i + 10] == 0x25 || valid_data[i + 10] == 0x60) {
                LogUtil.e("", "");
                buttonStates[163] = 1;
            } else if (valid_data[i + 10] == 0x26 || valid_data[i + 10] == 0x61) {
                LogUtil.e("", "");
                buttonStates[164] = 1;
            } else if (valid_data[i + 10] == 0x27 || valid_data[i + 10] == 0x62) {
                LogUtil.e("", "");
                buttonStates[165] = 1;
            }
        }
    }

    /**
     * Elements 2 to 5 are 8-bit stick values, 6 and 7 the triggers, 8 and 9 button bitmasks, and
     * the low nibble of element 10 is the hat.
     */
    private void parseGamepadState(int[] valid_data) {
        LogUtil.o("case c4");
        axisValues[0] = normalizeAxis128(valid_data[INDEX_2]);
        axisValues[1] = normalizeAxis128(valid_data[INDEX_3]);
        axisValues[2] = normalizeAxis128(valid_data[INDEX_4]);
        axisValues[3] = normalizeAxis128(valid_data[INDEX_5]);
        // Triggers keep only the upper half of the range: any raw value at or below 130 gives 0,
        // either from the dead zone or from the < 0.002 cut. So 192 gives 0.5 and 64 gives 0.
        float rv = normalizeAxis128(valid_data[INDEX_6]);
        if (rv > 0.98) {
            rv = 1.0f;
        }
        if (rv < 0.002) {
            rv = 0.0f;
        }
        axisValues[4] = rv;
        rv = normalizeAxis128(valid_data[7]);
        if (rv > 0.98) {
            rv = 1.0f;
        }
        if (rv < 0.002) {
            rv = 0.0f;
        }
        axisValues[5] = rv;
        // Bits do not follow slot order: in element 8, bit 0x04 goes to slot 17 and bit 0x20 to
        // slot 18, while the other bits fill slots 0 to 5.
        if ((valid_data[8] & 0x01) == 0x01) {
            buttonStates[0] = 1;
        } else {
            buttonStates[0] = 0;
        }
        if ((valid_data[8] & 0x02) == 0x02) {
            buttonStates[1] = 1;
        } else {
            buttonStates[1] = 0;
        }
        if ((valid_data[8] & 0x08) == 0x08) {
            buttonStates[2] = 1;
        } else {
            buttonStates[2] = 0;
        }
        if ((valid_data[8] & 0x10) == 0x10) {
            buttonStates[3] = 1;
        } else {
            buttonStates[3] = 0;
        }
        if ((valid_data[8] & 0x40) == 0x40) {
            buttonStates[4] = 1;
        } else {
            buttonStates[4] = 0;
        }
        if ((valid_data[8] & 0x80) == 0x80) {
            buttonStates[5] = 1;
        } else {
            buttonStates[5] = 0;
        }
        if ((valid_data[8] & 0x04) == 0x04) {
            buttonStates[17] = 1;
        } else {
            buttonStates[17] = 0;
        }
        if ((valid_data[8] & 0x20) == 0x20) {
            buttonStates[18] = 1;
        } else {
            buttonStates[18] = 0;
        }
        // In element 9, bits 0x01 and 0x02 go to slots 6 and 7, bits 0x04 and 0x08 to slots 8 and
        // 9, bit 0x10 to slot 16, and bits 0x20 and 0x40 to slots 14 and 15. Bit 0x80 is not read.
        if ((valid_data[9] & 0x01) == 0x01) {
            buttonStates[6] = 1;
        } else {
            buttonStates[6] = 0;
        }
        if ((valid_data[9] & 0x02) == 0x02) {
            buttonStates[7] = 1;
        } else {
            buttonStates[7] = 0;
        }
        if ((valid_data[9] & 0x10) == 0x10) {
            buttonStates[16] = 1;
        } else {
            buttonStates[16] = 0;
        }
        if ((valid_data[9] & 0x04) == 0x04) {
            buttonStates[8] = 1;
        } else {
            buttonStates[8] = 0;
        }
        if ((valid_data[9] & 0x08) == 0x08) {
            buttonStates[9] = 1;
        } else {
            buttonStates[9] = 0;
        }
        if ((valid_data[9] & 0x20) == 0x20) {
            buttonStates[14] = 1;
        } else {
            buttonStates[14] = 0;
        }
        if ((valid_data[9] & 0x40) == 0x40) {
            buttonStates[15] = 1;
        } else {
            buttonStates[15] = 0;
        }
        // Hat values 1 to 8 step around eight positions, setting axes 6 and 7 to -1, 0 or 1 and
        // hatchange to a bitmask. Values 0 and 9 to 15 mean centred. For example, nibble 0x02
        // gives hatchange 9 (bits 0 and 3), axis 6 = 1 and axis 7 = -1.
        switch (valid_data[10] & 0x0f) {
            case 0x01:
                hatchange = 1;
                axisValues[6] = 0.0f;
                axisValues[7] = -1.0f;
                break;
            case 0x02:
                hatchange = 9;
                axisValues[6] = 1.0f;
                axisValues[7] = -1.0f;
                break;
            case 0x03:
                hatchange = 8;
                axisValues[6] = 1.0f;
                axisValues[7] = 0.0f;
                break;
            case 0x04:
                hatchange = 10;
                axisValues[6] = 1.0f;
                axisValues[7] = 1.0f;
                break;
            case 0x05:
                hatchange = 2;
                axisValues[6] = 0.0f;
                axisValues[7] = 1.0f;
                break;
            case 0x06:
                hatchange = 6;
                axisValues[6] = -1.0f;
                axisValues[7] = 1.0f;
                break;
            case 0x07:
                hatchange = 4;
                axisValues[6] = -1.0f;
                axisValues[7] = 0.0f;
                break;
            case 0x08:
                hatchange = 5;
                axisValues[6] = -1.0f;
                axisValues[7] = -1.0f;
                break;
            default:
                hatchange = 0;
                axisValues[6] = 0.0f;
                axisValues[7] = 0.0f;
                break;
        }
        // Each hatchange bit drives one slot, so hatchange 9 sets slots 10 and 13 and clears slots
        // 11 and 12.
        if ((hatchange & 0x01) == 0x01) {
            buttonStates[10] = 1;
        } else {
            buttonStates[10] = 0;
        }
        if ((hatchange & 0x02) == 0x02) {
            buttonStates[11] = 1;
        } else {
            buttonStates[11] = 0;
        }
        if ((hatchange & 0x04) == 0x04) {
            buttonStates[12] = 1;
        } else {
            buttonStates[12] = 0;
        }
        if ((hatchange & 0x08) == 0x08) {
            buttonStates[13] = 1;
        } else {
            buttonStates[13] = 0;
        }
        // Plain packets carry no touch, so touchData is left out of the broadcast.
        hasTouchData = false;
        LogUtil.o("hasTouchData " + hasTouchData);
    }

    /**
     * The extended layout has 10-bit sticks in elements 2 to 6, triggers in 7 and 8, buttons in 9
     * to 12 and 15, the hat in the low nibble of 11, and a touch position in 13 to 15.
     */
    private void parseExtendedState(int[] valid_data) {
        LogUtil.o("case c5 ");
        if (touchData.length != 4) {
            touchData = new int[4];
        }
        // Four 10-bit values are packed into the 40 bits of elements 2 to 6. Axis 0 is element 2
        // plus the top two bits of 3; axis 1 is the low six bits of 3 plus the top four of 4; axis
        // 2 is the low four of 4 plus the top six of 5; axis 3 is the low two of 5 plus element 6.
        // Element 2 = 0x80 with the top bits of element 3 at 00 gives 512, the centre, which maps
        // to 0.
        float dataRegulation = normalizeAxis512((valid_data[INDEX_2] << 2) + ((valid_data[INDEX_3] & 0xc0) >> 6));
        axisValues[0] = dataRegulation;
        LogUtil.o(""
            + ((valid_data[INDEX_2] << 2) + ((valid_data[INDEX_3] & 0xc0) >> 6))
            + ", stick:" + dataRegulation);

        dataRegulation = normalizeAxis512(((valid_data[3] & 0x3f) << 4) + ((valid_data[4] & 0xf0) >> 4));
        axisValues[1] = dataRegulation;
        LogUtil.o(""
            + (((valid_data[3] & 0x3f) << 4) + ((valid_data[4] & 0xf0) >> 4))
            + ", stick:" + dataRegulation);

        dataRegulation = normalizeAxis512(((valid_data[4] & 0xf) << 6) + ((valid_data[5] & 0xfc) >> 2));
        axisValues[2] = dataRegulation;
        LogUtil.o(""
            + (((valid_data[4] & 0xf) << 6) + ((valid_data[5] & 0xfc) >> 2))
            + ", stick:" + dataRegulation);

        dataRegulation = normalizeAxis512(((valid_data[5] & 0x03) << 8) + valid_data[6]);
        axisValues[3] = dataRegulation;
        LogUtil.o(""
            + (((valid_data[5] & 0x03) << 8) + valid_data[6])
            + ", stick:" + dataRegulation);

        // Triggers use the same 8-bit mapping and low cut as in parseGamepadState.
        dataRegulation = normalizeAxis128(valid_data[7]);
        if (dataRegulation > 0.98) {
            dataRegulation = 1.0f;
        }
        if (dataRegulation < 0.002) {
            dataRegulation = 0.0f;
        }
        axisValues[4] = dataRegulation;
        dataRegulation = normalizeAxis128(valid_data[8]);
        if (dataRegulation > 0.98) {
            dataRegulation = 1.0f;
        }
        if (dataRegulation < 0.002) {
            dataRegulation = 0.0f;
        }
        axisValues[5] = dataRegulation;

        // Bit 0x04 of element 9 goes into touchData[3] instead of a button slot; the remaining
        // bits map as in the plain layout.
        if ((valid_data[9] & 0x04) == 0x04) {
            touchData[3] = 1;
        } else {
            touchData[3] = 0;
        }
        if ((valid_data[9] & 0x01) == 0x01) {
            buttonStates[0] = 1;
        } else {
            buttonStates[0] = 0;
        }
        if ((valid_data[9] & 0x02) == 0x02) {
            buttonStates[1] = 1;
        } else {
            buttonStates[1] = 0;
        }
        if ((valid_data[9] & 0x08) == 0x08) {
            buttonStates[2] = 1;
        } else {
            buttonStates[2] = 0;
        }
        if ((valid_data[9] & 0x10) == 0x10) {
            buttonStates[3] = 1;
        } else {
            buttonStates[3] = 0;
        }
        if ((valid_data[9] & 0x40) == 0x40) {
            buttonStates[4] = 1;
        } else {
            buttonStates[4] = 0;
        }
        if ((valid_data[9] & 0x80) == 0x80) {
            buttonStates[5] = 1;
        } else {
            buttonStates[5] = 0;
        }
        if ((valid_data[10] & 0x01) == 0x01) {
            buttonStates[6] = 1;
        } else {
            buttonStates[6] = 0;
        }
        if ((valid_data[10] & 0x02) == 0x02) {
            buttonStates[7] = 1;
        } else {
            buttonStates[7] = 0;
        }
        if ((valid_data[10] & 0x04) == 0x04) {
            buttonStates[8] = 1;
        } else {
            buttonStates[8] = 0;
        }
        if ((valid_data[10] & 0x08) == 0x08) {
            buttonStates[9] = 1;
        } else {
            buttonStates[9] = 0;
        }
        if ((valid_data[10] & 0x10) == 0x10) {
            buttonStates[16] = 1;
        } else {
            buttonStates[16] = 0;
        }
        if ((valid_data[10] & 0x20) == 0x20) {
            buttonStates[14] = 1;
        } else {
            buttonStates[14] = 0;
        }
        if ((valid_data[10] & 0x40) == 0x40) {
            buttonStates[15] = 1;
        } else {
            buttonStates[15] = 0;
        }
        // Bit 0x80 of element 10 becomes the touch flag in touchData[0], which is cleared again
        // below if the touch position is zero.
        if ((valid_data[10] & 0x80) == 0x80) {
            touchData[0] = 1;
        } else {
            touchData[0] = 0;
        }
        // The hat uses the same table as parseGamepadState, read from the low nibble of element
        // 11; the high nibble of element 11 drives slots 29 to 32.
        switch (valid_data[11] & 0x0f) {
            case 0x01:
                hatchange = 1;
                axisValues[6] = 0.0f;
                axisValues[7] = -1.0f;
                break;
            case 0x02:
                hatchange = 9;
                axisValues[6] = 1.0f;
                axisValues[7] = -1.0f;
                break;
            case 0x03:
                hatchange = 8;
                axisValues[6] = 1.0f;
                axisValues[7] = 0.0f;
                break;
            case 0x04:
                hatchange = 10;
                axisValues[6] = 1.0f;
                axisValues[7] = 1.0f;
                break;
            case 0x05:
                hatchange = 2;
                axisValues[6] = 0.0f;
                axisValues[7] = 1.0f;
                break;
            case 0x06:
                hatchange = 6;
                axisValues[6] = -1.0f;
                axisValues[7] = 1.0f;
                break;
            case 0x07:
                hatchange = 4;
                axisValues[6] = -1.0f;
                axisValues[7] = 0.0f;
                break;
            case 0x08:
                hatchange = 5;
                axisValues[6] = -1.0f;
                axisValues[7] = -1.0f;
                break;
            default:
                hatchange = 0;
                axisValues[6] = 0.0f;
                axisValues[7] = 0.0f;
                break;
        }
        if ((hatchange & 0x01) == 0x01) {
            buttonStates[10] = 1;
        } else {
            buttonStates[10] = 0;
        }
        if ((hatchange & 0x02) == 0x02) {
            buttonStates[11] = 1;
        } else {
            buttonStates[11] = 0;
        }
        if ((hatchange & 0x04) == 0x04) {
            buttonStates[12] = 1;
        } else {
            buttonStates[12] = 0;
        }
        if ((hatchange & 0x08) == 0x08) {
            buttonStates[13] = 1;
        } else {
            buttonStates[13] = 0;
        }
        if ((valid_data[11] & 0x10) == 0x10) {
            buttonStates[29] = 1;
        } else {
            buttonStates[29] = 0;
        }
        if ((valid_data[11] & 0x20) == 0x20) {
            buttonStates[30] = 1;
        } else {
            buttonStates[30] = 0;
        }
        if ((valid_data[11] & 0x40) == 0x40) {
            buttonStates[31] = 1;
        } else {
            buttonStates[31] = 0;
        }
        if ((valid_data[11] & 0x80) == 0x80) {
            buttonStates[32] = 1;
        } else {
            buttonStates[32] = 0;
        }
        // Element 12 gives one bit each to slots 21 to 28, starting with the low bit.
        if ((valid_data[12] & 0x01) == 0x01) {
            buttonStates[21] = 1;
        } else {
            buttonStates[21] = 0;
        }
        if ((valid_data[12] & 0x02) == 0x02) {
            buttonStates[22] = 1;
        } else {
            buttonStates[22] = 0;
        }
        if ((valid_data[12] & 0x04) == 0x04) {
            buttonStates[23] = 1;
        } else {
            buttonStates[23] = 0;
        }
        if ((valid_data[12] & 0x08) == 0x08) {
            buttonStates[24] = 1;
        } else {
            buttonStates[24] = 0;
        }
        if ((valid_data[12] & 0x10) == 0x10) {
            buttonStates[25] = 1;
        } else {
            buttonStates[25] = 0;
        }
        if ((valid_data[12] & 0x20) == 0x20) {
            buttonStates[26] = 1;
        } else {
            buttonStates[26] = 0;
        }
        if ((valid_data[12] & 0x40) == 0x40) {
            buttonStates[27] = 1;
        } else {
            buttonStates[27] = 0;
        }
        if ((valid_data[12] & 0x80) == 0x80) {
            buttonStates[28] = 1;
        } else {
            buttonStates[28] = 0;
        }
        // Only the low nibble of element 15 holds buttons (slots 33 to 36); its high nibble is the
        // low part of the touch y value below.
        if ((valid_data[15] & 0x01) == 0x01) {
            buttonStates[33] = 1;
        } else {
            buttonStates[33] = 0;
        }
        if ((valid_data[15] & 0x02) == 0x02) {
            buttonStates[34] = 1;
        } else {
            buttonStates[34] = 0;
        }
        if ((valid_data[15] & 0x04) == 0x04) {
            buttonStates[35] = 1;
        } else {
            buttonStates[35] = 0;
        }
        if ((valid_data[15] & 0x08) == 0x08) {
            buttonStates[36] = 1;
        } else {
            buttonStates[36] = 0;
        }
        hasTouchData = true;

        // Touch x is element 13 plus the top two bits of 14, and touch y is the low six bits of 14
        // plus the high nibble of 15, both 10-bit. A position of (0, 0) clears the touch flag and
        // keeps the stick values in axes 2 and 3. Any other position replaces them through
        // normalizeAxis256, so x = 384 gives 0.5.
        touchData[1] = (valid_data[13] << 2) + ((valid_data[14] & 0xc0) >> 6);
        touchData[2] = ((valid_data[14] & 0x3f) << 4) + ((valid_data[15] & 0xf0) >> 4);
        if (touchData[1] == 0 && touchData[2] == 0) {
            touchData[0] = 0;
        } else {
            axisValues[2] = normalizeAxis256(touchData[1]);
            axisValues[3] = normalizeAxis256(touchData[2]);
        }

        LogUtil.o("touch数据 x:" + touchData[1] + "" + touchData[2]);
        LogUtil.o("" + axisValues[2] + "" + axisValues[3]);
    }
}
