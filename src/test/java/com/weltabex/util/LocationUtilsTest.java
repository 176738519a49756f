/*
 * Robolectric tests of LocationUtils against a shadow location manager. They check whether
 * location counts as enabled, and that a registered listener gets the last known fix, new fixes
 * and status changes until unregister(). Listener calls are logged as strings in events so their
 * order can be asserted.
 */
package com.weltabex.util;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowLocationManager lm = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    /**
     * Records each listener call as its kind plus the latitude, or the provider and status.
     */
    private final List<String> events = new ArrayList<>();
    private final LocationUtils.OnLocationChangeListener listener = new LocationUtils.OnLocationChangeListener() {
        public void getLastKnownLocation(Location l) { events.add("last " + l.getLatitude()); }
        public void onLocationChanged(Location l) { events.add("new " + l.getLatitude()); }
        public void onStatusChanged(String p, int s, Bundle e) { events.add("status " + p + " " + s); }
    };

    private static Location fix(double lat) {
        // Every fix is a GPS fix and only the latitude changes, so the latitude identifies the fix
        // in events.
        Location l = new Location(GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(2);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @After
    public void tearDown() {
        // Registration is static, so it is dropped after each test to keep listeners from carrying
        // over.
        LocationUtils.unregister();
    }

    @Test
    public void locationEnabledByNetworkOrGps() {
        lm.setProviderEnabled(NETWORK_PROVIDER, true);
        lm.setProviderEnabled(GPS_PROVIDER, false);
        assertTrue(LocationUtils.isLocationEnabled(activity));
        lm.setProviderEnabled(NETWORK_PROVIDER, false);
        lm.setProviderEnabled(GPS_PROVIDER, true);
        assertTrue(LocationUtils.isLocationEnabled(activity));
        lm.setProviderEnabled(GPS_PROVIDER, false);
        assertFalse(LocationUtils.isLocationEnabled(activity));
        // With both providers off, register fails with or without a listener and calls nothing.
        assertFalse(LocationUtils.register(activity, 0, 0, listener));
        assertFalse(LocationUtils.register(activity, 0, 0, null));
        assertTrue(events.isEmpty());
    }

    @Test
    public void registerForwardsFixesUntilUnregister() {
        lm.setProviderEnabled(GPS_PROVIDER, true);
        lm.setLastKnownLocation(GPS_PROVIDER, fix(1));
        // register hands the last known fix, latitude 1, to the listener before any update.
        assertTrue(LocationUtils.register(activity, 0, 0, listener));
        lm.simulateLocation(fix(3));
        ShadowLooper.idleMainLooper();
        for (android.location.LocationListener l : lm.getLocationUpdateListeners()) {
            // Status changes are pushed by hand into each registered listener; AVAILABLE shows up
            // as 2 in events.
            l.onStatusChanged(GPS_PROVIDER, LocationProvider.AVAILABLE, null);
        }
        LocationUtils.unregister();
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
        // After unregister no listener remains, so fix 5 never appears in events.
        lm.simulateLocation(fix(5));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("last 1.0", "new 3.0", "status gps 2"), events);
    }
}
