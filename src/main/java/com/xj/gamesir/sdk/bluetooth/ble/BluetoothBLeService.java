/*
 * Binds in-process to hand callers this service object, which holds one GATT connection at a time
 * and writes command packets to the gamepad. gattCallback learns of connects and disconnects. On a
 * connect it records the device, publishes its name and the connected flags, starts service
 * discovery and hands the MAC to BluetoothInstance; disconnected() undoes all of that.
 * initialize() must run before connect(). writeData() finds nothing to write to until discovery
 * has filled the service list of gatt.
 */
package com.xj.gamesir.sdk.bluetooth.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the GATT connection to a BLE gamepad: connects by address, tracks the connected gamepad
 * and its name, and writes commands (LED, vibration) to the gamepad's writable characteristic.
 */
public class BluetoothBLeService extends Service {
    /**
     * Static, so getGamesirName() answers without a binding; it is null before the first connect
     * and after every disconnect.
     */
    private static String gamesirName;

    private final IBinder binder = new LocalBinder();
    /**
     * Guarded by its own monitor because GATT callbacks arrive on a binder thread, while callers
     * read the list from their own threads.
     */
    private final List<BluetoothDevice> connectedDevices = new ArrayList<>();
    private BluetoothAdapter adapter;
    /**
     * The one current connection; disconnect() leaves it set, and the next connect() closes it.
     */
    private BluetoothGatt gatt;

    public class LocalBinder extends Binder {
        public BluetoothBLeService getService() {
            return BluetoothBLeService.this;
        }
    }

    public static String getGamesirName() {
        return gamesirName;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            BluetoothDevice device = g.getDevice();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.d(GamesirUtil.LOGTAG, "ble connected " + device.getAddress());
                synchronized (connectedDevices) {
                    // The contains check keeps a repeated connected callback for the same device
                    // from adding it twice.
                    if (!connectedDevices.contains(device)) {
                        connectedDevices.add(device);
                    }
                }
                gamesirName = device.getName();
                InputInterceptor.gamesirBLEConnected = true;
                InputInterceptor.gamesirGCMConnected = true;
                // Discovery has to run before writeData() can find a writable characteristic;
                // until it finishes, getServices() is empty and writes return false.
                g.discoverServices();
                BluetoothInstance.getInstance().setBleConnectMac(device.getAddress());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtil.d(GamesirUtil.LOGTAG, "ble disconnected " + device.getAddress());
                disconnected(device);
            }
        }
    };

    // Forgets the gamepad: the list, the name, the flags (GCM stays set while USB is connected)
    // and the connected MAC of BluetoothInstance.
    private void disconnected(BluetoothDevice device) {
        synchronized (connectedDevices) {
            connectedDevices.remove(device);
        }
        gamesirName = null;
        InputInterceptor.gamesirBLEConnected = false;
        InputInterceptor.gamesirGCMConnected = InputInterceptor.gamesirUSBGCMConnected;
        BluetoothInstance.getInstance().setBleConnectMac(null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Drops the link when the last client unbinds; the disconnected state then comes back
        // through gattCallback, which clears the flags.
        disconnect();
        return super.onUnbind(intent);
    }

    /**
     * Returns false when the system gives no Bluetooth manager or adapter, and connect() then
     * refuses every address.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null;
    }

    /**
     * Opens a GATT connection to the address; a connection open before is closed first, and as a
     * closed GATT sends no more callbacks, its gamepad is forgotten here.
     */
    public boolean connect(String address) {
        if (adapter == null || address == null) {
            LogUtil.w(GamesirUtil.LOGTAG, "ble connect: no adapter or address");
            return false;
        }
        if (gatt != null) {
            gatt.close();
            disconnected(gatt.getDevice());
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection now; a true return only means the attempt
        // started, and the connected state comes later through gattCallback.
        gatt = device.connectGatt(this, false, gattCallback);
        return gatt != null;
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public List<BluetoothDevice> getConnectedBleDeviceList() {
        synchronized (connectedDevices) {
            return new ArrayList<>(connectedDevices);
        }
    }

    /**
     * Writes the bytes to the first writable characteristic of the gamepad's services.
     */
    public boolean writeData(byte[] data) {
        if (gatt == null) {
            return false;
        }
        // Services and characteristics are walked in the order the stack returns them, so the
        // first one with either write property wins and the rest are never tried.
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    characteristic.setValue(data);
                    // The result only says whether the write was started; no onCharacteristicWrite
                    // is overridden, so completion is never awaited.
                    return gatt.writeCharacteristic(characteristic);
                }
            }
        }
        LogUtil.w(GamesirUtil.LOGTAG, "ble write: no writable characteristic");
        return false;
    }

    /**
     * Vibrates the gamepad. The flag packs left level << 16 | right level << 8 | time.
     */
    public void Alert(int flag) {
        // Each (byte) cast keeps the low 8 bits of the shifted flag: 0xFF1064 gives a5 0a ff 10
        // 64, and a level above 255 loses its high bits.
        writeData(new byte[]{(byte) 0xa5, 0x0a, (byte) (flag >> 16), (byte) (flag >> 8), (byte) flag});
    }
}
