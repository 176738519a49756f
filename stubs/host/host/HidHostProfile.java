// Stand-in of the system's Bluetooth HID host profile (a device/system stand-in for the example and
// tests): set with ShadowBluetoothAdapter.setProfileProxy(4, profile), it keeps the devices it was
// asked to connect and reports them as connected.
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class HidHostProfile implements BluetoothProfile {
    private final List<BluetoothDevice> connected = new ArrayList<>();

    public boolean connect(BluetoothDevice device) {
        // The device counts as connected at once and true is always returned; a real HID host
        // connects asynchronously and passes through the connecting state first.
        if (!connected.contains(device)) {
            connected.add(device);
        }
        return true;
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        return new ArrayList<>(connected);
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        List<BluetoothDevice> result = new ArrayList<>();
        for (int state : states) {
            if (state == STATE_CONNECTED) {
                result.addAll(connected);
            }
        }
        return result;
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        return connected.contains(device) ? STATE_CONNECTED : STATE_DISCONNECTED;
    }

    @Override
    public void onServiceConnected(IBinder service) {
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }
}
