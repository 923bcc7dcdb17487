/*
 * Checks that LocationService posts each simulated position on an Otto bus once updates start, and
 * that it stops posting after stopUpdating. It also checks that the service counts as available
 * while GPS is on, even with the network provider off, and as unavailable once GPS is off too.
 */
package com.norsazo.cooper.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /**
     * Collects every Location the bus delivers to this test object.
     */
    private final List<Location> posted = new ArrayList<>();

    /**
     * The bus calls this because the test registers itself and the method takes a Location.
     */
    @Subscribe
    public void onLocation(Location location) {
        posted.add(location);
    }

    @Test
    public void postsEachPositionOnTheBusUntilStopped() {
        Application app = RuntimeEnvironment.getApplication();
        // Without this permission granted, the service could not ask the LocationManager for
        // updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Bus bus = new Bus();
        bus.register(this);
        LocationService service = new LocationService(manager, bus);

        // Only the network provider is off, so GPS alone keeps the service available.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertTrue(service.serviceAvailable());
        service.startUpdating(1000, 500);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.6);
        shadowOf(manager).simulateLocation(here);
        // Delivery is queued on the main looper. Idling it runs the queued callback before the
        // size check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, posted.size());
        assertEquals(51.5, posted.get(0).getLatitude(), 0);

        service.stopUpdating();
        // The same position simulated after stopping must not reach the bus, so the count stays at
        // 1.
        shadowOf(manager).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, posted.size());

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(service.serviceAvailable());
    }
}
