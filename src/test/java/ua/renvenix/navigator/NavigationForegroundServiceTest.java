/*
 * Exercises NavigationForegroundService by starting it through startForActiveRoute, running the
 * exact intent it queued, and reading the broadcasts it sends. With permission and GPS on, the
 * service must announce READY and searching, forward a simulated fix tagged with trip and
 * generation, and drop its listener once stopped and destroyed. Without permission it reports
 * permission-denied and stops itself. Switching GPS off while network stays on must yield the
 * status that NavigationGpsStatusPolicy treats as an immediate voice stop.
 */
package ua.renvenix.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NavigationForegroundServiceTest {
    /**
     * A fixed trip id and generation let each broadcast be checked against the session that
     * started it.
     */
    private static final String TRIP = "6f1c2a9e-0d4b-4c3a-9e21-5b7d8c0a1f42";
    private static final long GENERATION = 7L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void routeDeliversLocationsOfItsTripUntilStopped() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<NavigationForegroundService> service = startRoute();
        assertNotNull(lastBroadcast("ua.renvenix.navigator.navigation.READY"));
        assertEquals("searching",
                lastBroadcast("ua.renvenix.navigator.navigation.STATUS").getStringExtra("status"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.47);
        fix.setLongitude(30.73);
        fix.setTime(System.currentTimeMillis());
        // Both the wall-clock and the elapsed-realtime timestamps are set to now, so the fix
        // carries current times on both clocks.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        // Idling the main looper runs any work the fix queued before the broadcast is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent location = lastBroadcast("ua.renvenix.navigator.navigation.LOCATION");
        assertEquals(TRIP, location.getStringExtra("trip_id"));
        assertEquals(GENERATION, location.getLongExtra("trip_generation", -1L));
        Location delivered = location.getParcelableExtra("location", Location.class);
        assertEquals(46.47, delivered.getLatitude(), 1e-9);
        // The default true makes a missing extra fail the check, so the fix must be marked
        // explicitly as not last-known.
        assertFalse(location.getBooleanExtra("is_last_known", true));

        NavigationForegroundService.stopActiveRoute(app);
        assertFalse(NavigationForegroundService.hasActiveRouteSession(app));
        // stopActiveRoute must clear the session and request a stop; the controller still has to
        // be destroyed by hand for onDestroy to run.
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void startWithoutLocationPermissionReportsDeniedAndStops() {
        // No permission is granted in this test, so the service starts without location access.
        ServiceController<NavigationForegroundService> service = startRoute();

        Intent status = lastBroadcast("ua.renvenix.navigator.navigation.STATUS");
        assertEquals("permission-denied", status.getStringExtra("status"));
        assertEquals(TRIP, status.getStringExtra("trip_id"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(NavigationForegroundService.hasActiveRouteSession(app));
    }

    @Test
    public void gpsSwitchedOffWithNetworkOnDuringRouteSendsTheStatusThatStopsVoice() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        startRoute();

        // GPS goes off while NETWORK_PROVIDER stays enabled, which is the case the expected status
        // names.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();

        String status = lastBroadcast("ua.renvenix.navigator.navigation.STATUS").getStringExtra("status");
        assertEquals("gps-disabled-approximate-available", status);
        assertTrue(NavigationGpsStatusPolicy.requiresImmediateVoiceStop(status));
    }

    /** Runs the service with the very intent that startForActiveRoute started. */
    private ServiceController<NavigationForegroundService> startRoute() {
        // Both checks pass before the service itself runs, since the session is recorded by the
        // static call.
        assertTrue(NavigationForegroundService.startForActiveRoute(app, "Odesa", TRIP, GENERATION));
        assertTrue(NavigationForegroundService.hasActiveRouteSession(app, TRIP, GENERATION));
        // The queued intent still holds the trip and generation extras, so the built service sees
        // what startForActiveRoute sent.
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(NavigationForegroundService.class, started)
                .create()
                .startCommand(0, 1);
    }

    private Intent lastBroadcast(String action) {
        // Keeps the last matching broadcast, because an earlier status can be superseded; the
        // assertion message names the action when none was sent.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) last = intent;
        }
        assertNotNull(action, last);
        return last;
    }
}
