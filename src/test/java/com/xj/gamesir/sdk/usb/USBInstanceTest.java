package com.xj.gamesir.sdk.usb;

import static android.os.Looper.getMainLooper;
import static com.xj.gamesir.sdk.usb.ShadowGamesirX2.NAME;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.xj.gamesir.sdk.InputInterceptor;

import host.ShadowUsbDeviceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGamesirX2.class, ShadowUsbDeviceId.class})
public class USBInstanceTest {
    private static final String OK = "ACTION_USB_GCM_CONNECT_SUCCESS", FAIL = "ACTION_USB_GCM_CONNECT_FAILURE",
            GONE = "ACTION_USB_GCM_DISCONNECTED", KEY = "KEY_CODE_FROM_SERVICE_SDK";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Field f = USBInstance.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        InputInterceptor.gamesirUSBGCMConnected = InputInterceptor.gamesirGCMConnected = InputInterceptor.gamesirBLEConnected = false;
        Intent i = new Intent(app, USBDeviceService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, USBDeviceService.class),
                Robolectric.setupService(USBDeviceService.class).onBind(i));
        IntentFilter filter = new IntentFilter(KEY);
        for (String a : new String[]{OK, FAIL, GONE}) {
            filter.addAction(a);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent in) {
                got.add(in);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        usb().disConnectUSB(app);
        shadowOf(getMainLooper()).idle();
    }

    private USBInstance usb() {
        return USBInstance.getInstance();
    }

    private Intent await(String action) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(getMainLooper()).idle();
            for (Intent in : got) {
                if (in.getAction().equals(action)) {
                    got.remove(in);
                    return in;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no " + action);
    }

    private static byte[] report(int... b) {
        byte[] r = new byte[29];
        for (int i = 0; i < b.length; i++) {
            r[i] = (byte) b[i];
        }
        return r;
    }

    @Test
    public void autoConnectHandshakesAndBroadcastsReports() throws Exception {
        ShadowGamesirX2.attach(app, ShadowGamesirX2.gamepad("X2-1"), true);
        assertTrue(usb().autoConnectToUSB(app));
        assertEquals(NAME, await(OK).getStringExtra("DEVICE_NAME"));
        assertTrue(InputInterceptor.gamesirUSBGCMConnected && InputInterceptor.gamesirGCMConnected);

        // sticks, triggers, buttons A and R1, L3, hat right
        ShadowGamesirX2.report(report(0x43, 0x25, 0, 255, 0, 128, 192, 255, 192, 0x81, 0x10, 0x03));
        Intent in = await(KEY);
        int[] keys = in.getIntArrayExtra("KEY_CODE");
        assertArrayEquals(new int[]{1, 0, 0, 0, 0, 1, 0}, Arrays.copyOf(keys, 7));
        assertTrue(keys[13] == 1 && keys[16] == 1 && keys[10] == 0 && keys[12] == 0);
        assertArrayEquals(new float[]{1, -1, 0, .5f, 1, .5f, 1, 0}, in.getFloatArrayExtra("KEY_3D"), 1e-3f);
        assertFalse(in.hasExtra("KEY_TOUCH"));
        Thread.sleep(40); // the pad sends the same report again each interval
        shadowOf(getMainLooper()).idle();
        assertTrue(got.isEmpty());

        // enciphered extended report: touch pressed at (256, 18)
        ShadowGamesirX2.report(report(0x44, 0xa1, 0xc5, 0xff, 0xc0, 0, 0, 0, 0xff, 0, 0x05, 0x81, 0x15, 0, 0x40, 0x01, 0x20));
        in = await(KEY);
        assertArrayEquals(new int[]{1, 256, 18, 1}, in.getIntArrayExtra("KEY_TOUCH"));
        keys = in.getIntArrayExtra("KEY_CODE");
        assertTrue(keys[0] + keys[6] + keys[11] + keys[29] == 4 && keys[5] + keys[13] == 0);
        assertArrayEquals(new float[]{1, -1, 0, -0.9297f, 1, 0, 0, 1}, in.getFloatArrayExtra("KEY_3D"), 1e-3f);

        // plain extended report with both sticks at rest (10-bit 512), then a mouse move by (384, -129)
        ShadowGamesirX2.report(report(0x43, 0xa1, 0xc5, 0x80, 0x20, 0x08, 0x02));
        assertArrayEquals(new float[4], Arrays.copyOf(await(KEY).getFloatArrayExtra("KEY_3D"), 4), 0);
        ShadowGamesirX2.report(report(0x43, 0xa5, 0, 0, 0x01, 0x01, 0x80, 0xff, 0x7f, 0x02));
        assertArrayEquals(new int[]{2, 384, -129}, await(KEY).getIntArrayExtra("KEY_TOUCH"));
    }

    @Test
    public void autoConnectFailsWithoutGamepadOrModeAckOrPermission() throws Exception {
        assertFalse(usb().autoConnectToUSB(app));
        UsbDevice other = ShadowGamesirX2.attach(app, ShadowGamesirX2.device("USB Keyboard", "K-1",
                ShadowGamesirX2.iface(0, UsbConstants.USB_CLASS_HID, 2)), true);
        assertFalse(usb().autoConnectToUSB(app));
        UsbManager manager = app.getSystemService(UsbManager.class);
        assertFalse(usb().autoConnectToUSB(app, new UsbHidDevice(other, other.getInterface(0), manager)));
        assertFalse(usb().autoConnectToUSB(app, null));

        UsbDevice pad = ShadowGamesirX2.attach(app, ShadowGamesirX2.gamepad("X2-2"), false);
        assertTrue(usb().autoConnectToUSB(app));
        Intent answer = new Intent("com.android.example.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, pad);
        shadowOf(getMainLooper()).idle();
        app.sendBroadcast(answer);
        assertEquals(NAME, await(FAIL).getStringExtra("DEVICE_NAME"));

        ShadowGamesirX2.ackMode = false;
        assertTrue(usb().autoConnectToUSB(app));
        shadowOf(getMainLooper()).idle();
        shadowOf(manager).addOrUpdateUsbDevice(pad, true);
        app.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals(NAME, await(GONE).getStringExtra("DEVICE_NAME"));
        assertTrue(got.isEmpty());
        assertFalse(InputInterceptor.gamesirUSBGCMConnected);
    }

    @Test
    public void disConnectAndDetach() throws Exception {
        UsbDevice pad = ShadowGamesirX2.attach(app, ShadowGamesirX2.gamepad("X2-3"), true);
        assertTrue(usb().autoConnectToUSB(app));
        await(OK);
        usb().onUSBDeviceDetached(app);
        shadowOf(getMainLooper()).idle();
        assertTrue(got.isEmpty() && InputInterceptor.gamesirUSBGCMConnected);
        usb().disConnectUSB(app);
        assertEquals(NAME, await(GONE).getStringExtra("DEVICE_NAME"));
        assertFalse(InputInterceptor.gamesirUSBGCMConnected || InputInterceptor.gamesirGCMConnected);

        assertTrue(usb().autoConnectToUSB(app, UsbHidDevice.factory(app, 0, 0)));
        await(OK);
        shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(pad);
        usb().onUSBDeviceDetached(app);
        await(GONE);
        assertFalse(InputInterceptor.gamesirUSBGCMConnected);
    }
}
