/*
 * Robolectric tests of BluetoothInstance's BLE paths against BleGamepad peers. They cover
 * auto-connect, scanning with found-device reports, switching connections, bonded-address rules,
 * command packets and disconnect. setUp rebuilds the static singleton, clears the input flags,
 * shortens the scan to 300 ms and binds a real BluetoothBLeService. Helpers count scan broadcasts,
 * wait for scans to stop and count GATT connections per device.
 */
package com.xj.gamesir.sdk.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.xj.gamesir.sdk.Constants;
import com.xj.gamesir.sdk.FoundDevice;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.BleGamepad;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothInstanceBleTest {
    private static final String MAC1 = "AA:BB:CC:DD:EE:01", MAC2 = "AA:BB:CC:DD:EE:02", MAC3 = "AA:BB:CC:DD:EE:03";
    private static final String START = "ACTION_BLE_SCAN_START", STOP = "ACTION_BLE_SCAN_STOP";
    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothInstance bi;
    /**
     * Connection-state codes from the event listener, and copies of each found-device list
     * reported.
     */
    private final List<Integer> states = new ArrayList<>();
    private final List<List<FoundDevice>> lists = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Nulling instance forces getInstance() to build a fresh object, and the static adapter is
        // pointed at the shadowed default one.
        for (String name : new String[]{"instance", "adapter"}) {
            Field f = BluetoothInstance.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("adapter") ? adapter : null);
        }
        InputInterceptor.gamesirGCMConnected = InputInterceptor.gamesirBLEConnected = InputInterceptor.gamesirUSBGCMConnected = false;
        // Scan time in milliseconds, as aScanStartedAgainRunsItsFullTime compares it with
        // currentTimeMillis; 300 keeps the tests short.
        InputInterceptor.scanTime = 300;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent intent = new Intent(app, BluetoothBLeService.class);
        // bindService for the service intent returns this set-up service's binder, so
        // BluetoothInstance talks to a real BluetoothBLeService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BluetoothBLeService.class), Robolectric.setupService(BluetoothBLeService.class).onBind(intent));
        bi = BluetoothInstance.getInstance();
        bi.setGamesirEventListener(e -> states.add(e.getState()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long sent(String action) {
        // The broadcast list is copied before streaming, because scans stop on their own timer
        // while this polls.
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().filter(i -> action.equals(i.getAction())).count();
    }

    private void waitStops(int n) throws InterruptedException {
        // Polls every 10 ms for up to 300 rounds, about 3 s, then requires exactly n stop
        // broadcasts and no scan callback left.
        for (int i = 0; i < 300 && sent(STOP) < n; i++) {
            Thread.sleep(10);
        }
        assertEquals(n, sent(STOP));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    private static int gatts(BluetoothDevice device) {
        return shadowOf(device).getBluetoothGatts().size();
    }

    private BleGamepad connect(String name, String mac) throws InterruptedException {
        BleGamepad pad = new BleGamepad(name, mac);
        // The pad advertises at -40 after auto-connect starts scanning; the helper returns once
        // that scan has stopped.
        bi.autoConnectToBLE(app);
        pad.advertise(-40);
        idle();
        waitStops(1);
        return pad;
    }

    @Test
    public void autoConnectScansAndConnectsTheFirstFoundOnce() throws Exception {
        BleGamepad pad = connect("MGV2100_ABC", MAC1), other = new BleGamepad("GameSir-G4", MAC2);
        other.advertise(-45);
        idle();
        assertEquals(1, sent(START));
        assertEquals(1, gatts(pad.device));
        // Only the first supported gamepad found is connected; the later advertiser gets no GATT,
        // and no second scan starts.
        assertEquals(0, gatts(other.device));
        assertTrue(pad.isConnected() && InputInterceptor.gamesirBLEConnected && InputInterceptor.gamesirGCMConnected);
        assertEquals("11101704ABC", bi.getGamepadImei());
    }

    @Test
    public void scanListsConnectedFirstThenScannedAndReportsANewConnection() throws Exception {
        BleGamepad pad = connect("MGV2100_ABC", MAC1), g4 = new BleGamepad("GameSir-G4", MAC2), phone = new BleGamepad("Phone", MAC3);
        bi.scanGamePad(app, l -> lists.add(new ArrayList<>(l)));
        assertEquals(2, sent(START));
        // The report made when the scan starts already lists the connected pad, with connect
        // status 2.
        assertEquals(1, lists.get(0).size());
        assertEquals(MAC1, lists.get(0).get(0).getDeviceMac());
        assertEquals(2, lists.get(0).get(0).getConnectStatus());
        g4.advertise(-60);
        phone.advertise(-70);
        g4.advertise(-55);
        List<FoundDevice> last = lists.get(lists.size() - 1);
        // The phone is left out, and g4, seen twice, is listed once with its later RSSI, -55, and
        // status 0.
        assertEquals(2, last.size());
        assertEquals(MAC2, last.get(1).getDeviceMac());
        assertEquals(-55, last.get(1).getDeviceRssi());
        assertEquals(0, last.get(1).getConnectStatus());
        waitStops(2);

        int reports = lists.size();
        bi.connectToBle(app, last.get(1));
        idle();
        // Connecting to the scanned entry drops the old pad and sends a new report with g4 at
        // status 2.
        assertTrue(g4.isConnected() && !pad.isConnected());
        assertTrue(lists.size() > reports);
        last = lists.get(lists.size() - 1);
        assertEquals(MAC2, last.get(1).getDeviceMac());
        assertEquals(2, last.get(1).getConnectStatus());
    }

    @Test
    public void aScanStartedAgainRunsItsFullTime() throws Exception {
        bi.scanGamePad(app, l -> lists.add(l));
        Thread.sleep(200);
        long again = System.currentTimeMillis();
        // Restarting 200 ms in resets the timer: the single stop comes at least 300 ms after the
        // restart, about 500 ms after the first start.
        bi.scanGamePad(app, l -> lists.add(l));
        waitStops(1);
        assertTrue(System.currentTimeMillis() - again >= InputInterceptor.scanTime);
    }

    @Test
    public void scanWithAdapterOffReportsState14() {
        shadowOf(adapter).setEnabled(false);
        bi.scanGamePad(app, l -> lists.add(l));
        // With the adapter off, the scan reports state 14 and starts nothing.
        assertEquals(Arrays.asList(14), states);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(0, sent(START));
        assertTrue(lists.isEmpty());
    }

    @Test
    public void connectToBleBondedAddressRules() {
        BleGamepad g3 = new BleGamepad("GameSir-G3", MAC1), t1d = new BleGamepad("GameSir-T1d", MAC2);
        BluetoothDevice with86 = adapter.getRemoteDevice("86:BB:CC:DD:EE:01");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        bi.connectToBle(app, new FoundDevice("GameSir-G3", g3.device, 0));
        idle();
        // Without the LE feature, connecting reports state 13 and opens no GATT.
        assertEquals(Arrays.asList(13), states);
        assertEquals(0, gatts(with86));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        bi.connectToBle(app, new FoundDevice("GameSir-G3", g3.device, 0));
        idle();
        // For the g3 entry the GATT goes to the address whose first octet is 86, not to the
        // device's own address; the t1d entry connects directly.
        assertEquals(1, gatts(with86));
        assertEquals(0, gatts(g3.device));
        bi.connectToBle(app, new FoundDevice("GameSir-T1d", t1d.device, 0));
        idle();
        assertTrue(t1d.isConnected());
    }

    @Test
    public void vibrateAndLedWriteTheirPacketsThenDisconnect() throws Exception {
        BleGamepad pad = connect("GameSir-G4", MAC1);
        bi.Vibrate(300, 16, 100);
        // The packet is a5 0a followed by three bytes; 300 appears as 0xff, 16 as 0x10 and 100 as
        // 0x64.
        assertArrayEquals(new byte[]{(byte) 0xa5, 0x0a, (byte) 0xff, 0x10, 0x64}, pad.lastWritten());
        bi.ControlLED(1, true);
        // LED 1 on sends CMD_LED_NO and off sends CMD_LED_OFF; LED 2 sends CMD_LED_OFF even when
        // on.
        assertArrayEquals(Constants.CMD_LED_NO, pad.lastWritten());
        bi.ControlLED(1, false);
        assertArrayEquals(Constants.CMD_LED_OFF, pad.lastWritten());
        bi.ControlLED(2, true);
        assertArrayEquals(Constants.CMD_LED_OFF, pad.lastWritten());

        bi.disConnectBLE(app);
        assertFalse(pad.isConnected() || InputInterceptor.gamesirBLEConnected || InputInterceptor.gamesirGCMConnected);
        assertEquals("", bi.getGamepadImei());
    }

    @Test
    public void scanLeDeviceAsFirstCallConnectsTheFirstSupportedAndFalseStopsTheScan() throws Exception {
        BleGamepad phone = new BleGamepad("Phone", MAC3), pad = new BleGamepad("GameSir-G4", MAC2);
        // Called as the first BLE use, scanLeDevice(true) connects the first supported device it
        // sees and skips the unsupported phone.
        bi.scanLeDevice(app, true);
        assertEquals(1, sent(START));
        phone.advertise(-50);
        pad.advertise(-40);
        idle();
        assertEquals(0, gatts(phone.device));
        assertTrue(pad.isConnected());
        waitStops(1);

        bi.scanLeDevice(app, true);
        // false stops the scan right away: no callback remains, and the stop broadcast counts as
        // the second.
        bi.scanLeDevice(app, false);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        waitStops(2);
    }

    @Test
    public void setBleConnectMacListsThatDeviceAsConnectedInTheNextReport() throws Exception {
        connect("GameSir-G4", MAC1);
        bi.setBleConnectMac(MAC2);
        bi.scanGamePad(app, l -> lists.add(new ArrayList<>(l)));
        // A connect MAC that matches no known device yields an empty first report, although MAC1
        // is connected.
        assertTrue(lists.get(0).isEmpty());
        bi.setBleConnectMac(MAC1);
        // After the MAC is set back to MAC1, the next report lists that device first with status
        // 2.
        idle();
        List<FoundDevice> last = lists.get(lists.size() - 1);
        assertEquals(MAC1, last.get(0).getDeviceMac());
        assertEquals(2, last.get(0).getConnectStatus());
        waitStops(2);
    }
}
