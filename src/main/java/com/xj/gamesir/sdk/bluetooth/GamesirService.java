package com.xj.gamesir.sdk.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.xj.gamesir.sdk.FoundDevice;

/**
 * Keeps a gamepad's SPP connection: started with the FoundDevice in the extra SPP_DEVICE, it runs
 * a connector for it; stopped, it closes the connector.
 */
public class GamesirService extends Service {
    private GamesirBTConnector connector;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FoundDevice device = intent == null ? null : (FoundDevice) intent.getSerializableExtra("SPP_DEVICE");
        if (device != null) {
            if (connector != null) {
                connector.close();
            }
            BluetoothInstance.getInstance().connectToSpp(this, device);
            connector = BluetoothInstance.getInstance().getBTConnector();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (connector != null) {
            connector.close();
            connector = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
