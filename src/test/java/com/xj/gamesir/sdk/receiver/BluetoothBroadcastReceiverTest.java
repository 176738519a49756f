package com.xj.gamesir.sdk.receiver;

import static android.bluetooth.BluetoothDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.InputDevice;

import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.bluetooth.OnBluetoothListener;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;
import com.xj.gamesir.sdk.usb.ShadowGamesirX2;
import com.xj.gamesir.sdk.usb.USBDeviceService;
import com.xj.gamesir.sdk.usb.USBInstance;

import host.ShadowUsbDeviceId;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private BluetoothBroadcastReceiver receiver;
    private BluetoothDevice pad;

    @Before
    public void setUp() {
        InputInterceptor.isAutoConnect = InputInterceptor.gamesirBLEConnected = false;
        ReflectionHelpers.setStaticField(USBInstance.class, "instance", null);
        pad = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        shadowOf(pad).setName("Gamesir-G3s");
        receiver = new BluetoothBroadcastReceiver((OnBluetoothListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{OnBluetoothListener.class}, (p, m, a) -> calls.add(a == null || a[0] == pad ? m.getName() : "other")));
    }

    private void send(String action, BluetoothDevice device, int... bond) {
        Intent intent = new Intent(action).putExtra(EXTRA_DEVICE, device);
        if (bond.length > 0) {
            intent.putExtra(EXTRA_PREVIOUS_BOND_STATE, bond[0]).putExtra(EXTRA_BOND_STATE, bond[1]);
        }
        receiver.onReceive(app, intent);
    }

    @Test
    public void mapsDiscoveryBondAclAndSppBroadcasts() {
        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        send(ACTION_FOUND, pad);
        send(ACTION_FOUND, null);
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        send(ACTION_BOND_STATE_CHANGED, pad, BOND_BONDING, BOND_BONDED);
        send(ACTION_BOND_STATE_CHANGED, pad, BOND_BONDING, BOND_NONE);
        send(ACTION_BOND_STATE_CHANGED, pad, BOND_BONDED, BOND_NONE);
        send(ACTION_BOND_STATE_CHANGED, pad, BOND_NONE, BOND_BONDING);
        send(ACTION_BOND_STATE_CHANGED, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF"), BOND_BONDING, BOND_BONDED);
        send(ACTION_ACL_CONNECTED, pad);
        InputInterceptor.isAutoConnect = true;
        send(ACTION_ACL_CONNECTED, pad);
        send(ACTION_ACL_DISCONNECTED, pad);
        send("ACTION_SPP_CONNECTED", pad);
        send("ACTION_SPP_DISCONNECTED", pad);
        assertEquals(List.of("onSearchStart", "onDeviceFound", "onSearchOver", "onBondedSuccess", "onBondedFaild", "onUnBonded",
                "onHidConnected", "onHidDisConnected", "onSPPConnected", "onSPPDisConnected"), calls);
    }

    @Test
    @Config(shadows = {ShadowGamesirX2.class, ShadowUsbDeviceId.class})
    public void usbAttachAndDetachUpdateInputDevicesLogIconAndUsbService() throws Exception {
        Intent bind = new Intent(app, USBDeviceService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, USBDeviceService.class),
                Robolectric.setupService(USBDeviceService.class).onBind(bind));
        UsbDevice x2 = ShadowGamesirX2.attach(app, ShadowGamesirX2.gamepad("X2-R"), true);
        assertTrue(USBInstance.getInstance().autoConnectToUSB(app));
        await("ACTION_USB_GCM_CONNECT_SUCCESS");
        ShadowInputManager input = shadowOf(app.getSystemService(InputManager.class));
        input.addInputDevice(InputDeviceBuilder.newBuilder().setId(7).setName("GameSir-X2").setSources(InputDevice.SOURCE_GAMEPAD).build());
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, null);
        assertEquals("GameSir-X2 已连接", MyWindowManager.connLog);
        assertTrue(MyWindowManager.connIconOn);
        assertTrue(InputInterceptor.gamesirUSBGCMConnected);

        shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(x2);
        input.removeInputDevice(7);
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, null);
        assertEquals("GameSir-X2 断开连接", MyWindowManager.connLog);
        assertFalse(MyWindowManager.connIconOn);
        await("ACTION_USB_GCM_DISCONNECTED");
        assertFalse(InputInterceptor.gamesirUSBGCMConnected);
        ReflectionHelpers.setStaticField(USBInstance.class, "instance", null);
    }

    private void await(String action) throws InterruptedException {
        for (int i = 0; i < 300 && shadowOf(app).getBroadcastIntents().stream().noneMatch(in -> action.equals(in.getAction())); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(action, shadowOf(app).getBroadcastIntents().stream().anyMatch(in -> action.equals(in.getAction())));
    }
}
