/*
 * Plays trips, region choice, trusted location, navigation voice, location, permissions and photo
 * pick through AndroidBridge while no licence is held. Outcomes are read from three places: bridge
 * return values, the latest Robolectric toast, and the scripts recorded by RecordingWebView. Most
 * calls that need a licence are refused. Clearing the region, the clock and permission queries,
 * and opening location settings all still work. One test writes SharedPreferences directly to set
 * up a stored region before clearing it through the bridge.
 */
package ua.renvenix.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 8 and 11 (trips, region and trusted location), 9 (navigation voice), 10 (location and
 * permissions) and 12 (photo search). The stand-in never issues a licence, so every job behind
 * it ends at the licence check here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class TripAndLocationJobsTest {
    /**
     * getBootstrapState is compared to this as an exact string, so key order, spacing and the null
     * values must match what the activity builds when nothing is stored.
     */
    private static final String EMPTY_BOOTSTRAP =
            "{\"schemaVersion\":3,\"selectedRegionId\":null,\"trustedLocation\":null}";

    @Test
    public void tripsAndRegionChoiceStopAtTheLicenceWhileClearingTheRegionWorks() {
        AppHost host = AppHost.launch();
        host.call("javascriptReady");
        // A refused trip start returns an empty string and shows the sign-in toast instead of
        // starting navigation.
        assertEquals("", host.call("startNavigationV2", "{\"lat\":46.4825,\"lon\":30.7233}", "session"));
        assertEquals("Спочатку увійдіть через Telegram, щоб почати маршрут.",
                ShadowToast.getTextOfLatestToast());
        // Choosing a real region is refused with false while signed out.
        assertEquals(false, host.call("setSelectedRegion", "odesa_city"));
        // A complete trusted-location payload (position, region, source and a current capture
        // time) is still refused without a licence.
        assertEquals(false, host.call("saveTrustedLocation", "{\"lat\":46.4825,\"lon\":30.7233,"
                + "\"regionId\":\"odesa_city\",\"source\":\"manual\",\"capturedAtMs\":"
                + System.currentTimeMillis() + "}"));

        // Writes the stored region straight into the activity's preferences file; commit() stores
        // it before the bridge call reads it.
        SharedPreferences preferences =
                host.activity.getSharedPreferences("renvenix_navigation", Context.MODE_PRIVATE);
        preferences.edit().putString("selected_region_id", "odesa_city").commit();
        // An empty region id means clear, which is allowed without a licence: it returns true and
        // removes the key.
        assertEquals(true, host.call("setSelectedRegion", ""));
        assertFalse(preferences.contains("selected_region_id"));
        // With the key gone, the bootstrap reports a null region and no trusted location.
        assertEquals(EMPTY_BOOTSTRAP, host.call("getBootstrapState"));
    }

    @Test
    public void navigationVoiceAnswersItsGenerationsButOpensNoSessionWithoutALiveTrip() {
        AppHost host = AppHost.launch();
        // AppHost.call returns the reflective result, so the bridge's long comes back boxed as
        // Long.
        long base = (Long) host.call("getNavigationVoiceGenerationBase");
        long epoch = (Long) host.call("getNavigationVoiceSafetyEpoch");
        assertTrue(base > 0 && epoch > 0);
        // A well-formed receipt, the current epoch and a generation of this page: only the
        // missing live trip refuses the session.
        String receipt = "{\"tripId\":\"0123abcd-0000-4000-8000-00000000cafe\",\"generation\":1}";
        // AppHost.call converts the decimal strings for epoch and generation into the method's
        // numeric parameters.
        assertEquals(false, host.call("openNavigationVoiceSession",
                receipt, Long.toString(epoch), Long.toString(base + 1), "driver_calculated"));
    }

    @Test
    public void locationAnswersClockAndPermissionsRefusesAFixAndOpensItsSettings() throws Exception {
        AppHost host = AppHost.launch();
        host.call("javascriptReady");
        JSONObject clock = new JSONObject((String) host.call("getLocationClockSnapshot"));
        // elapsedRealtimeNanos is sent as a digit string rather than a JSON number; wallTimeMs
        // must be positive.
        assertTrue(clock.toString(), clock.getString("elapsedRealtimeNanos").matches("[0-9]+")
                && clock.getLong("wallTimeMs") > 0);
        JSONObject permissions = new JSONObject((String) host.call("getNavigationPermissionState"));
        // No location permission is granted in this test, so the native state reports fine
        // location as not granted.
        assertTrue(permissions.toString(), permissions.getBoolean("isNative")
                && !permissions.getBoolean("fineLocationGranted"));

        // The location request is refused with a toast before any fix is asked for.
        host.call("requestLocation");
        assertEquals("Спочатку увійдіть через Telegram.", ShadowToast.getTextOfLatestToast());
        // Opening location settings needs no sign-in and starts the system location-source
        // settings screen.
        host.call("openLocationSettings");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void photoPickIsRefusedUntilSignIn() {
        AppHost host = AppHost.launch();
        host.call("javascriptReady");
        String refusal = "Спочатку увійдіть через Telegram.";
        // The initial state must not already carry the refusal, so the refusal checked below can
        // only come from the pick call.
        assertFalse(((String) host.call("getPhotoLocationState")).contains(refusal));

        // The pick returns false and pushes an error photo-location state with the sign-in
        // refusal.
        assertEquals(false, host.call("pickPhotoLocationImage"));
        String state = host.lastScript("window.onNativePhotoLocationState(");
        assertTrue(state, state.contains("\"status\":\"error\"") && state.contains(refusal));
    }
}
