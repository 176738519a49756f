package com.xj.gamesir.sdk.usb;

import static com.xj.gamesir.sdk.usb.ShadowGamesirX2.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.hardware.usb.UsbDevice;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.ShadowUsbDeviceId;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDeviceId.class)
public class UsbHidDeviceTest {
    @Test
    public void enumerateAndFactoryPickTheGamepadsHidInterface() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(UsbHidDevice.factory(app, 0, 0));
        attach(app, device("Other pad", "O-1", iface(0, 3, 2)), true);
        UsbDevice pad = attach(app, device(NAME, "X2-A", iface(0, 3, 1), iface(1, 255, 2), iface(2, 3, 2)), true);
        UsbHidDevice[] all = UsbHidDevice.enumerate(app, 0, 0);
        assertEquals(1, all.length);
        assertEquals(2, all[0].getmUsbInterface().getId());
        assertEquals(1, UsbHidDevice.enumerate(app, pad.getVendorId(), pad.getProductId()).length);
        assertEquals(0, UsbHidDevice.enumerate(app, pad.getVendorId() + 1, 0).length);
        assertEquals(pad, UsbHidDevice.factory(app, 0, 0).getUsbDevice());
        assertEquals(pad, UsbHidDevice.factory(app, 0, 0, "X2-A").getUsbDevice());
        assertNull(UsbHidDevice.factory(app, 0, 0, "X2-B"));
        UsbDevice second = attach(app, gamepad("X2-B"), true);
        assertEquals(pad, UsbHidDevice.factory(app, 0, 0, pad.getDeviceId()).getUsbDevice());
        assertEquals(second, UsbHidDevice.factory(app, 0, 0, second.getDeviceId()).getUsbDevice());
        assertNull(UsbHidDevice.factory(app, 0, 0, 0));
    }

    @Test
    public void factoryBySerialSkipsAGamepadWithoutSerial() throws Exception {
        Field count = ShadowGamesirX2.class.getDeclaredField("devices");
        count.setAccessible(true);
        count.setInt(null, 0); // the manager then lists the pad without serial first
        Application app = RuntimeEnvironment.getApplication();
        UsbDevice pad = attach(app, gamepad("X2-C"), true);
        attach(app, gamepad(null), true);
        assertEquals(pad, UsbHidDevice.factory(app, 0, 0, "X2-C").getUsbDevice());
    }
}
