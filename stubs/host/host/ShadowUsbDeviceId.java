// Stand-in of the system's USB device ids (for the example and tests): the platform computes a
// device's id natively from its name, which Robolectric leaves at 0. This shadow of UsbDevice does
// it as the platform does: "/dev/bus/usb/BBB/DDD" gives BBB * 1000 + DDD. Use it with
// @Config(shadows = ...) where ShadowGamesirX2 plugs gamepads in.
package host;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDevice.class)
public class ShadowUsbDeviceId {
    @Implementation
    protected static int native_get_device_id(String name) {
        String[] parts = name.split("/");
        return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
    }
}
