/*
 * Runs one gamepad's SPP connection on its own thread. execute starts the thread; connect loops
 * until the socket connects or closing or stopped retries end it; readUntilClosed then drains the
 * stream until it ends. The socket and the flags are shared between that thread and the callers of
 * close and stopRetryConnect. The socket's hash code keys the gamepad's entry in GamesirIndex and
 * is passed again on removal.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.xj.gamesir.sdk.FoundDevice;
import com.xj.gamesir.sdk.GamesirIndex;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Connects a gamepad's RFCOMM (SPP) socket in the background, retrying until it connects or
 * stopRetryConnect is called, then reads it until it closes. Connected: the device is put among
 * the connected devices with a gamepad index and ACTION_SPP_CONNECTED is broadcast; closed: the
 * socket is closed, the device removed again and ACTION_SPP_DISCONNECTED is broadcast. Both carry
 * BluetoothDevice.EXTRA_DEVICE. A socket that fails to connect is closed before the next try.
 */
public class GamesirBTConnector {
    /**
     * A failed attempt waits 1000 ms before the next one.
     */
    private static final long RETRY_INTERVAL_MS = 1000L;

    private final FoundDevice foundDevice;
    private final UUID uuid;
    private final Context context;
    /**
     * volatile, so the connector thread sees a change made by close or stopRetryConnect on its
     * next failure.
     */
    private volatile boolean retry = true;
    /**
     * Ends both the connect loop and the read loop, and only close sets it.
     */
    private volatile boolean closed = false;
    /**
     * Written by the connector thread and read by close. closeSocket copies it to a local so the
     * null check and close act on the same object.
     */
    private BluetoothSocket socket;
    private Thread thread;

    public GamesirBTConnector(FoundDevice foundDevice, String uuid, Context context) {
        this.foundDevice = foundDevice;
        this.uuid = UUID.fromString(uuid);
        this.context = context.getApplicationContext();
    }

    /**
     * Each call starts a new thread and overwrites thread, so close interrupts only the latest
     * one.
     */
    public void execute() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (connect()) {
                    readUntilClosed();
                }
            }
        }, "GamesirBTConnector");
        thread.start();
    }

    /**
     * Only checked after a failed attempt, so a connected gamepad stays connected and a pending
     * attempt still runs to its end.
     */
    public void stopRetryConnect() {
        retry = false;
    }

    /**
     * Stops the retries and closes the socket; a connected gamepad then counts as disconnected.
     * The thread is interrupted too, as a stream that closing the socket leaves open may block it.
     */
    public void close() {
        retry = false;
        closed = true;
        closeSocket();
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void closeSocket() {
        BluetoothSocket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                LogUtil.e(GamesirUtil.LOGTAG, "close: " + e.getMessage());
            }
        }
    }

    private boolean connect() {
        BluetoothDevice device = (BluetoothDevice) foundDevice.getDevice();
        while (!closed) {
            try {
                // A fresh socket for each attempt, since the one that failed was closed and a
                // closed BluetoothSocket cannot connect again.
                socket = device.createRfcommSocketToServiceRecord(uuid);
                socket.connect();
                // Recorded as connected before the broadcast, so receivers of ACTION_SPP_CONNECTED
                // already find the address among the connected devices.
                BluetoothInstance.getInstance().putDeviceToConnectedDevice(device.getAddress());
                GamesirIndex.addGamepadIndex(socket.hashCode());
                broadcast("ACTION_SPP_CONNECTED", device);
                return true;
            } catch (IOException e) {
                LogUtil.w(GamesirUtil.LOGTAG, "spp connect failed: " + e.getMessage());
                closeSocket();
                // Without retry, one failure ends the thread with no broadcast.
                if (!retry) {
                    return false;
                }
                try {
                    Thread.sleep(RETRY_INTERVAL_MS);
                } catch (InterruptedException ie) {
                    // An interrupt from close during the wait ends the thread with no disconnect
                    // broadcast, since nothing was connected.
                    return false;
                }
            }
        }
        return false;
    }

    private void readUntilClosed() {
        BluetoothDevice device = (BluetoothDevice) foundDevice.getDevice();
        byte[] buffer = new byte[64];
        try {
            InputStream in = socket.getInputStream();
            // read returns -1 at end of stream and throws once the socket is closed, and either
            // ends the loop. closed also ends it after a read returns.
            while (!closed && in.read(buffer) >= 0) {
                // Input reports over SPP reach the system as HID events; nothing is parsed here.
            }
        } catch (IOException e) {
            LogUtil.d(GamesirUtil.LOGTAG, "spp closed: " + e.getMessage());
        }
        closeSocket();
        // Passes the same socket hash code that connect gave GamesirIndex.
        BluetoothInstance.getInstance().removeDeviceFromConnectedDevice(device.getAddress(), socket.hashCode());
        broadcast("ACTION_SPP_DISCONNECTED", device);
    }

    private void broadcast(String action, BluetoothDevice device) {
        Intent intent = new Intent(action);
        // BluetoothDevice is Parcelable, so the extra carries the device itself.
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        context.sendBroadcast(intent);
    }
}
