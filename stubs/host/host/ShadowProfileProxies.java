// Stand-in of the system's Bluetooth profile service (for the example and tests): as a shadow of
// BluetoothAdapter (@Config(shadows = ...)), every getProfileProxy for a profile set with
// setProfileProxy is served, as on a device, and closeProfileProxy ends only that one connection.
// Robolectric's own keeps one proxy per profile and drops it on the first close.
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowProfileProxies extends ShadowBluetoothAdapter {
    private final Map<Integer, BluetoothProfile> profiles = new HashMap<>();
    private int open;

    @Override
    public void setProfileProxy(int profile, BluetoothProfile proxy) {
        super.setProfileProxy(profile, proxy);
        profiles.put(profile, proxy);
    }

    @Implementation
    @Override
    protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        BluetoothProfile proxy = profiles.get(profile);
        if (proxy == null) {
            return false;
        }
        open++;
        // The listener is called before getProfileProxy returns; on a device, onServiceConnected
        // arrives later, once the profile service is bound.
        listener.onServiceConnected(profile, proxy);
        return true;
    }

    @Implementation
    @Override
    protected void closeProfileProxy(int profile, BluetoothProfile proxy) {
        if (proxy != null && proxy == profiles.get(profile)) {
            open--;
        }
    }

    /** The proxies given and not yet closed. */
    public int openProxies() {
        return open;
    }
}
