package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.UUID;

/**
 * A device stand-in: a BLE gamepad, played through Robolectric's Bluetooth shadows. It advertises
 * to the LE scans running on the default adapter, answers a GATT connection on the main looper,
 * offers one service with a writable characteristic and keeps the bytes last written to it.
 */
public class BleGamepad {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID COMMAND = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private BluetoothGatt gatt;

    public BleGamepad(String name, final String mac) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(g).addDiscoverableService(service);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(mac));
        });
    }

    /** Sends one advertisement, with this RSSI, to every LE scan running now. */
    public void advertise(int rssi) {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            // A real advertisement carries its scan record; this one passes an empty array, so
            // code that parses the record finds no fields.
            scan.onLeScan(device, rssi, new byte[0]);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    public byte[] lastWritten() {
        return gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
    }
}
