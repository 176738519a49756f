/*
 * Started service holding one GamesirBTConnector per gamepad address. onStartCommand closes any
 * connector for that address, has BluetoothInstance.connectToSpp create a new one, and keeps the
 * one getBTConnector then returns. onDestroy closes them all.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.xj.gamesir.sdk.FoundDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the gamepads' SPP connections: each start with a FoundDevice in the extra SPP_DEVICE runs
 * a connector for it, in place of the one the same gamepad had; stopped, it closes them all.
 */
public class GamesirService extends Service {
    private final Map<String, GamesirBTConnector> connectors = new HashMap<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null Intent, or one without the extra, starts nothing.
        FoundDevice device = intent == null ? null : (FoundDevice) intent.getSerializableExtra("SPP_DEVICE");
        if (device != null) {
            GamesirBTConnector old = connectors.get(device.getDeviceMac());
            if (old != null) {
                old.close();
            }
            BluetoothInstance.getInstance().connectToSpp(this, device);
            // Read right after connectToSpp, so whatever getBTConnector returns at that moment is
            // kept as this address's connector.
            connectors.put(device.getDeviceMac(), BluetoothInstance.getInstance().getBTConnector());
        }
        // Not restarted after the process is killed, so connections are rebuilt only by a new
        // start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (GamesirBTConnector connector : connectors.values()) {
            connector.close();
        }
        connectors.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable: bindService gets no binder.
        return null;
    }
}
