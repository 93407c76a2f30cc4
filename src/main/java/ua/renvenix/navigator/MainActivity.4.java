package ua.renvenix.navigator;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity implements LocationListener {
    private WebView webView;
    private SharedPreferences navigationPreferences;
    private NavigatorAuthManager navigatorAuthManager;
    private String pendingAuthStatusJson;
    private volatile boolean navigationActive;
    private final NavigationVoiceGate navigationVoiceGate = new NavigationVoiceGate();
    private final OfflineVoiceReadiness offlineVoiceReadiness = new OfflineVoiceReadiness();
    private PhotoLocationManager photoLocationManager;
    private DriverChatManager driverChatManager;
    private AppUpdateManager appUpdateManager;
    private volatile String pendingChatStatusJson;
    private volatile String pendingOfflineMapStatusJson;
    private volatile String pendingPhotoLocationStateJson;
    private boolean activityResumed;
    private Integer androidBootCount;
    private boolean installerLaunchReserved;
    private boolean javascriptReadyRequested;
    private Location pendingApproximateLocation;
    private boolean pendingApproximateLocationIsLastKnown;
    private Location pendingGpsLocation;
    private boolean pendingGpsLocationIsLastKnown;
    private String pendingGpsStatus;
    private String pendingUpdateStatusJson;
    private boolean webAppReady;
    private boolean webPageReady;
    private final Object nativeNavigationTransactionLock = new Object();

    /**
     * Replays at most one stored fix once the page can receive it. Entries that are stale, or
     * whose provider or permission has gone away, are cleared first so they are never sent later.
     */
    private void replayBestPendingLocation() {
        if (!activityResumed || !webAppReady) {
            return;
        }
        Location approximate = pendingApproximateLocation;
        if (!isFreshPendingLocation(approximate) || !isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            pendingApproximateLocation = null;
            approximate = null;
        }
        Location precise = pendingGpsLocation;
        if (!isFreshPendingLocation(precise)
            || !hasFineLocationPermission()
            || !isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            pendingGpsLocation = null;
            precise = null;
        }
        Location bestPending = chooseBestPendingLocation(precise, approximate);
        if (bestPending == null) {
            return;
        }
        // Compare by reference to pick the last-known flag that belongs to the chosen fix.
        emitLocationToJavascript(
            bestPending,
            bestPending == precise
                ? pendingGpsLocationIsLastKnown
                : pendingApproximateLocationIsLastKnown
        );
    }

    private long locationAgeMs(Location location, long nowElapsedRealtimeNanos, long nowWallTimeMs) {
        long elapsed = location.getElapsedRealtimeNanos();
        // Prefer the monotonic clock, which is immune to wall-clock changes. Fall back to wall
        // time only when the fix has no elapsed stamp or the stamp is ahead of now. A wall-clock
        // age can come out negative after a clock change, and -1 means no usable time at all.
        if (elapsed > 0L && nowElapsedRealtimeNanos >= elapsed) {
            // Nanoseconds become milliseconds, so 2_500_000_000 ns is 2500 ms.
            return (nowElapsedRealtimeNanos - elapsed) / 1_000_000L;
        }
        long locationTimeMs = location.getTime();
        return locationTimeMs > 0L ? nowWallTimeMs - locationTimeMs : -1L;
    }

    private Integer readAndroidBootCount() {
        try {
            // BOOT_COUNT lets the page tell apart elapsed-realtime values from different boots.
            // Missing, negative or unreadable values leave it null, and then no bootCount fields
            // are sent.
            int count = Settings.Global.getInt(getContentResolver(), Settings.Global.BOOT_COUNT);
            return count >= 0 ? count : null;
        } catch (Settings.SettingNotFoundException | SecurityException error) {
            return null;
        }
    }

    private boolean isValidCoordinate(Location location) {
        if (location == null) {
            return false;
        }
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Rejects NaN, infinity and values outside the lat/lon ranges, so such values never reach
        // the stored fixes or the page.
        return Double.isFinite(latitude)
            && Double.isFinite(longitude)
            && latitude >= -90.0
            && latitude <= 90.0
            && longitude >= -180.0
            && longitude <= 180.0;
    }

    private Location chooseBestPendingLocation(Location precise, Location approximate) {
        if (precise == null) {
            return approximate;
        }
        if (approximate == null) {
            return precise;
        }
        if (isRecentPreciseGps(precise)) {
            return precise;
        }
        long nowElapsed = SystemClock.elapsedRealtimeNanos();
        long nowWall = System.currentTimeMillis();
        long preciseAge = locationAgeMs(precise, nowElapsed, nowWall);
        long approximateAge = locationAgeMs(approximate, nowElapsed, nowWall);
        // Prefer a fix that is clearly fresher: more than 10 s newer wins. Example: precise 2000
        // ms old, network 15000 ms old, so 2000 + 10000 < 15000 and precise is chosen.
        if (preciseAge >= 0L && approximateAge >= 0L && preciseAge + 10_000L < approximateAge) {
            return precise;
        }
        if (preciseAge >= 0L && approximateAge >= 0L && approximateAge + 10_000L < preciseAge) {
            return approximate;
        }
        // Within the 10 s window the tighter accuracy radius decides. The negated comparison sends
        // a NaN accuracy on the precise side to the approximate fix, and a tie keeps precise.
        if (precise.hasAccuracy()
            && approximate.hasAccuracy()
            && !(precise.getAccuracy() <= approximate.getAccuracy())) {
            return approximate;
        }
        return precise;
    }

    /**
     * A GPS fix with accuracy of 75 m or better that is at most 30 s old. While one is pending it
     * outranks any other pending fix and suppresses new network fixes.
     */
    private boolean isRecentPreciseGps(Location location) {
        if (location == null
            || !LocationManager.GPS_PROVIDER.equals(location.getProvider())
            || !location.hasAccuracy()
            || location.getAccuracy() > 75f) {
            return false;
        }
        long age = locationAgeMs(location, SystemClock.elapsedRealtimeNanos(), System.currentTimeMillis());
        return age >= 0L && age <= 30_000L;
    }

    /**
     * True when the candidate has no accuracy or is no tighter than the reference. It is false
     * whenever the reference reports no accuracy.
     */
    private boolean isCoarserThan(Location candidate, Location reference) {
        return candidate != null
            && reference != null
            && reference.hasAccuracy()
            && (!candidate.hasAccuracy() || candidate.getAccuracy() >= reference.getAccuracy());
    }

    private boolean shouldDropApproximateLocation(Location approximate) {
        return approximate != null
            && LocationManager.NETWORK_PROVIDER.equals(approximate.getProvider())
            && isRecentPreciseGps(pendingGpsLocation);
    }

    /**
     * Stores the fix in the GPS slot or the approximate slot, keyed by provider. Any provider
     * other than GPS goes to the approximate slot. Returns false when the fix is invalid, dropped
     * or not better than what is stored, and callers then skip emitting it.
     */
    private boolean rememberPendingLocation(Location location, boolean isLastKnown) {
        if (!isValidCoordinate(location)) {
            return false;
        }
        // Keep a private copy so later changes to the caller's object cannot alter the stored fix.
        Location vendorOwnedLocation = new Location(location);
        if (shouldDropApproximateLocation(vendorOwnedLocation)) {
            return false;
        }
        if (LocationManager.GPS_PROVIDER.equals(vendorOwnedLocation.getProvider())) {
            if (!shouldReplacePendingLocation(
                pendingGpsLocation,
                pendingGpsLocationIsLastKnown,
                vendorOwnedLocation,
                isLastKnown
            )) {
                return false;
            }
            pendingGpsLocation = vendorOwnedLocation;
            pendingGpsLocationIsLastKnown = isLastKnown;
        } else {
            if (!shouldReplacePendingLocation(
                pendingApproximateLocation,
                pendingApproximateLocationIsLastKnown,
                vendorOwnedLocation,
                isLastKnown
            )) {
                return false;
            }
            pendingApproximateLocation = vendorOwnedLocation;
            pendingApproximateLocationIsLastKnown = isLastKnown;
        }
        return true;
    }

    private boolean shouldReplacePendingLocation(
        Location pending,
        boolean pendingIsLastKnown,
        Location candidate,
        boolean candidateIsLastKnown
    ) {
        if (pending == null) {
            return true;
        }
        long nowElapsed = SystemClock.elapsedRealtimeNanos();
        long nowWall = System.currentTimeMillis();
        long pendingAge = locationAgeMs(pending, nowElapsed, nowWall);
        long candidateAge = locationAgeMs(candidate, nowElapsed, nowWall);
        // A candidate with no measurable age never displaces anything. A pending fix with unknown
        // age is always replaced by a candidate whose age is known.
        if (candidateAge < 0L) {
            return false;
        }
        if (pendingAge < 0L || candidateAge < pendingAge) {
            return true;
        }
        if (candidateAge > pendingAge) {
            return false;
        }
        // At equal age a live callback beats a last-known cache read. Only when both are the same
        // kind does strictly better accuracy decide, so a tie keeps the pending fix.
        if (pendingIsLastKnown != candidateIsLastKnown) {
            return !candidateIsLastKnown;
        }
        return candidate.hasAccuracy()
            && (!pending.hasAccuracy() || candidate.getAccuracy() < pending.getAccuracy());
    }

    private void emitLocation(Location location, boolean isLastKnown) {
        // The fix is still stored when the page is not ready, so markJavascriptReady can replay
        // it.
        if (webView == null || !isValidCoordinate(location)) {
            return;
        }
        Location ownedLocation = new Location(location);
        if (!rememberPendingLocation(ownedLocation, isLastKnown)) {
            return;
        }
        // While navigation is active, fixes keep flowing even when the activity is paused.
        if ((activityResumed || navigationActive) && webPageReady && webAppReady) {
            emitLocationToJavascript(ownedLocation, isLastKnown);
        }
    }

    private void emitLocationToJavascript(Location location, boolean isLastKnown) {
        if ((!activityResumed && !navigationActive)
            || webView == null) {
            return;
        }
        if (!webAppReady
            || !isValidCoordinate(location)) {
            return;
        }
        try {
            // Capture emit time on both clocks now. The admission stamps added later on the UI
            // thread show the dispatch delay between the two.
            long emittedElapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
            long emittedWallTimeMs = System.currentTimeMillis();
            long locationElapsedRealtimeNanos = location.getElapsedRealtimeNanos();
            long locationWallTimeMs = location.getTime();
            long ageAtReceiptMs = LocationObservationPayload.ageAtReceiptMs(
                locationElapsedRealtimeNanos,
                emittedElapsedRealtimeNanos,
                locationWallTimeMs,
                emittedWallTimeMs
            );
            Object speedMps = LocationObservationPayload.nullableSpeedMps(
                location.hasSpeed(), location.getSpeed()
            );
            Object speedKph = LocationObservationPayload.nullableSpeedKph(
                location.hasSpeed(), location.getSpeed()
            );
            Object bearingDegrees = LocationObservationPayload.nullableBearingDegrees(
                location.hasBearing(), location.getBearing()
            );
            JSONObject value = new JSONObject();
            value.put("lat", location.getLatitude());
            value.put("lon", location.getLongitude());
            value.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : JSONObject.NULL);
            value.put("speed", speedMps == null ? JSONObject.NULL : speedMps);
            value.put("speedKph", speedKph == null ? JSONObject.NULL : speedKph);
            value.put("bearing", bearingDegrees == null ? JSONObject.NULL : bearingDegrees);
            value.put("time", locationWallTimeMs);
            value.put("elapsed", locationElapsedRealtimeNanos / 1_000_000L);
            // Full nanosecond values are sent as strings because JavaScript numbers lose precision
            // above 2^53.
            value.put("elapsedRealtimeNanos", Long.toString(locationElapsedRealtimeNanos));
            value.put(
                "emittedElapsedRealtimeNanos",
                Long.toString(emittedElapsedRealtimeNanos)
            );
            value.put("emittedWallTimeMs", emittedWallTimeMs);
            value.put("ageAtReceiptMs", ageAtReceiptMs);
            if (androidBootCount != null) {
                value.put("bootCount", androidBootCount);
            }
            value.put(
                "provider",
                location.getProvider() == null ? JSONObject.NULL : location.getProvider()
            );
            value.put(
                "observationId",
                LocationObservationPayload.observationId(
                    location.getProvider(),
                    androidBootCount,
                    locationElapsedRealtimeNanos,
                    locationWallTimeMs
                )
            );
            // Tells the page which clock the timestamps belong to: monotonic since boot, or wall
            // time when the fix has no elapsed stamp.
            value.put(
                "clockDomain",
                locationElapsedRealtimeNanos > 0L
                    ? "android_elapsed_realtime"
                    : "unix_wall_fallback"
            );
            value.put("source", "android_location");
            value.put("mock", isMockLocation(location));
            value.put("isLastKnown", isLastKnown);
            // The WebView must be called on the UI thread. Recheck it there, since it may have
            // been cleared in the meantime.
            runOnUiThread(() -> {
                if (webView == null) {
                    return;
                }
                try {
                    value.put(
                        "admissionElapsedRealtimeNanos",
                        Long.toString(SystemClock.elapsedRealtimeNanos())
                    );
                    value.put("admissionWallTimeMs", System.currentTimeMillis());
                    // Admission is stamped by this process directly, so the uncertainty is
                    // reported as 0.
                    value.put("admissionClockUncertaintyMs", 0L);
                    value.put("admissionSource", "java_dispatch");
                    if (androidBootCount != null) {
                        value.put("admissionBootCount", androidBootCount);
                    }
                    String js = "window.onNativeLocation && window.onNativeLocation(" + value + ");";
                    webView.evaluateJavascript(js, null);
                } catch (JSONException ignored) {
                }
            });
        } catch (JSONException ignored) {
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isMockLocation(Location location) {
        // isMock replaces the deprecated isFromMockProvider from API 31 (S) on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? location.isMock()
            : location.isFromMockProvider();
    }

    @Override
    public void onProviderEnabled(String provider) {
        startLocationUpdates();
        refreshGpsAvailabilityStatus();
        sendNavigationPermissionState();
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Clear only the slot of the provider that was switched off, so its stale fix is not
        // replayed.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            pendingGpsLocation = null;
        }
        if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            pendingApproximateLocation = null;
        }
        refreshGpsAvailabilityStatus();
        sendNavigationPermissionState();
    }

    private void sendGpsStatus(String status) {
        pendingGpsStatus = status;
        // Voice is stopped even when the page cannot be told, so a terminal GPS status silences
        // guidance at once. The status is also kept for later replay.
        if (navigationActive && NavigationGpsStatusPolicy.requiresImmediateVoiceStop(status)) {
            navigationVoiceGate.suspendForTerminalGps();
            stopNavigationVoice(navigationVoiceGate.currentGeneration());
        }
        if (!activityResumed && !navigationActive) {
            return;
        }
        if (webView == null || !webAppReady) {
            return;
        }
        // The status is placed inside single quotes without escaping, so it must never contain a
        // quote or a backslash.
        String js = "window.onNativeGpsStatus && window.onNativeGpsStatus('" + status + "');";
        webView.evaluateJavascript(js, null);
    }

    private void sendUpdateStatus(JSONObject status) {
        if (status == null) {
            return;
        }
        pendingUpdateStatusJson = status.toString();
        if (webView == null || !webAppReady) {
            return;
        }
        String js = "window.onNativeUpdateStatus && window.onNativeUpdateStatus("
            + pendingUpdateStatusJson
            + ");";
        webView.evaluateJavascript(js, null);
    }

    private boolean hasProtectedTripState() {
        synchronized (nativeNavigationTransactionLock) {
            return hasProtectedTripStateLocked();
        }
    }

    private boolean hasProtectedTripStateLocked() {
        return navigationActive
            || (
                navigatorAuthManager != null
                    && navigatorAuthManager.hasActiveTripContinuation()
            );
    }

    /**
     * Checking trip state and reserving the installer share one lock, so an install cannot start
     * while a trip is active and at most one launch is reserved at a time. If the launch throws,
     * the reservation is released. Otherwise the caller must later call
     * releaseInstallerLaunchReservation.
     */
    private boolean launchInstallerWithTripGuard(Runnable launch) {
        if (launch == null) {
            return false;
        }
        synchronized (nativeNavigationTransactionLock) {
            if (installerLaunchReserved || hasProtectedTripStateLocked()) {
                return false;
            }
            installerLaunchReserved = true;
            try {
                launch.run();
                return true;
            } catch (RuntimeException error) {
                installerLaunchReserved = false;
                throw error;
            }
        }
    }

    private void releaseInstallerLaunchReservation() {
        synchronized (nativeNavigationTransactionLock) {
            installerLaunchReserved = false;
        }
    }

    private void sendAuthState(JSONObject status) {
        if (status == null) {
            return;
        }
        pendingAuthStatusJson = status.toString();
        boolean canNavigate = status.optBoolean("canNavigate", false);
        boolean mayFinishActiveTrip = status.optBoolean("mayFinishActiveTrip", false);
        JSONObject continuation = status.optJSONObject("continuation");
        boolean hasPersistedContinuation = continuation != null
            && !"none".equals(continuation.optString("state", "none"));
        if (driverChatManager != null) {
            driverChatManager.onAuthStateChanged(canNavigate);
        }
        if (photoLocationManager != null
            && PhotoLocationRules.shouldClearForAuthState(canNavigate, mayFinishActiveTrip)) {
            photoLocationManager.handleSignedOut();
        }
        // Losing access mid-trip suspends navigation when a continuation is persisted, so the trip
        // can resume, and ends it otherwise. Access to finish the active trip keeps it running.
        if (!canNavigate && navigationActive && !mayFinishActiveTrip) {
            if (hasPersistedContinuation) {
                suspendNativeNavigationForAccess();
            } else {
                terminateNavigationForAccess();
            }
        } else if (!canNavigate && !mayFinishActiveTrip) {
            stopLocationUpdates();
        }
        // Location restarts only after the page has loaded and permission has been granted.
        if ((canNavigate || mayFinishActiveTrip) && webPageReady && hasLocationPermission()) {
            startLocationForCurrentState();
        }
        sendNavigationPermissionState();
        if (webView == null || !webAppReady) {
            return;
        }
        String js = "window.onNativeAuthState && window.onNativeAuthState(" + pendingAuthStatusJson + ");";
        webView.evaluateJavascript(js, null);
    }

    private void sendChatState(JSONObject status) {
        if (status == null) {
            return;
        }
        pendingChatStatusJson = status.toString();
        runOnUiThread(() -> {
            // The payload is re-read on the UI thread, so only the newest state is sent when
            // several posts queue up. The same field is replayed when the page becomes ready.
            if (webView == null || !webAppReady || pendingChatStatusJson == null) {
                return;
            }
            String js = "window.onNativeChatState && window.onNativeChatState("
                + pendingChatStatusJson
                + ");";
            webView.evaluateJavascript(js, null);
        });
    }

    private void sendPhotoLocationState(JSONObject status) {
        if (status == null) {
            return;
        }
        pendingPhotoLocationStateJson = status.toString();
        runOnUiThread(() -> {
            if (webView == null || !webAppReady || pendingPhotoLocationStateJson == null) {
                return;
            }
            String js = "window.onNativePhotoLocationState && window.onNativePhotoLocationState("
                + pendingPhotoLocationStateJson
                + ");";
            webView.evaluateJavascript(js, null);
        });
    }

    private JSONObject voiceReadinessState() {
        OfflineVoiceReadiness.Snapshot snapshot = offlineVoiceReadiness.snapshot();
        JSONObject value = new JSONObject();
        try {
            value.put("schemaVersion", 1);
            value.put("engine", snapshot.engine.name().toLowerCase(Locale.ROOT));
            value.put("locale", snapshot.locale.name().toLowerCase(Locale.ROOT));
            value.put("voice", snapshot.voice.name().toLowerCase(Locale.ROOT));
            value.put("test", snapshot.test.name().toLowerCase(Locale.ROOT));
            value.put("offlineReady", snapshot.offlineReady);
            value.put("testGeneration", snapshot.testGeneration);
        } catch (JSONException ignored) {
            return new JSONObject();
        }
        return value;
    }

    private void sendVoiceReadinessState() {
        if (webView == null || !webAppReady) {
            return;
        }
        // The snapshot is taken on the calling thread, so the UI thread sends the state as it was
        // when this was called.
        JSONObject state = voiceReadinessState();
        runOnUiThread(() -> {
            if (webView != null && webAppReady) {
                webView.evaluateJavascript(
                    "window.onNativeVoiceReadinessState && window.onNativeVoiceReadinessState(" + state + ");",
                    null
                );
            }
        });
    }

    private void sendOfflineMapState(JSONObject status) {
        if (status == null) {
            return;
        }
        // Runs before the status is stored, so the saved region choice matches the state the page
        // receives.
        reconcileSelectedRegionWithInstalledMaps(status);
        pendingOfflineMapStatusJson = status.toString();
        runOnUiThread(() -> {
            if (webView == null || !webAppReady || pendingOfflineMapStatusJson == null) {
                return;
            }
            String js = "window.onNativeOfflineMapState && window.onNativeOfflineMapState("
                + pendingOfflineMapStatusJson
                + ");";
            webView.evaluateJavascript(js, null);
        });
    }

    // Forgets the selected region once the offline map state reports it as not installed or failed.
    private void reconcileSelectedRegionWithInstalledMaps(JSONObject status) {
        if (navigationPreferences == null) {
            return;
        }
        String selectedRegionId =
            navigationPreferences.getString("selected_region_id", null);
        // Unsupported or missing region ids are left untouched.
        if (!isSupportedRegion(selectedRegionId)) {
            return;
        }
        JSONObject regions = status.optJSONObject("regions");
        JSONObject region = regions == null ? null : regions.optJSONObject(selectedRegionId);
        if (region == null) {
            return;
        }
        String regionStatus = region.optString("status", "");
        // The region is forgotten only when it is definitely absent or failed. Other states, such
        // as an ongoing download, keep it.
        if (!region.optBoolean("installed", false)
            && ("not_installed".equals(regionStatus) || "error".equals(regionStatus))) {
            navigationPreferences.edit().remove("selected_region_id").apply();
        }
    }

    private void sendCurrentAuthState() {
        if (navigatorAuthManager != null) {
            try {
                // Prefer the live manager state. Fall back to the last state sent, then to a
                // generic error state, so the page always receives some auth state.
                sendAuthState(new JSONObject(navigatorAuthManager.stateJson()));
                return;
            } catch (JSONException ignored) {
            }
        }
        try {
            sendAuthState(new JSONObject(pendingAuthStatusJson != null
                ? pendingAuthStatusJson
                : authErrorState("Не вдалося перевірити доступ.").toString()));
        } catch (JSONException error) {
            sendAuthState(authErrorState("Не вдалося перевірити доступ."));
        }
    }

    private JSONObject authErrorState(String message) {
        JSONObject value = new JSONObject();
        try {
            value.put("status", "error");
            value.put("canNavigate", false);
            value.put("plan", JSONObject.NULL);
            value.put("expiresAtMs", JSONObject.NULL);
            value.put("message", message);
        } catch (JSONException ignored) {
            return new JSONObject();
        }
        return value;
    }

    /**
     * Runs once per page. The request flag is kept so readiness can be finished when the page load
     * completes later. The order matters: the ready hook comes first, then auth, which may stop or
     * start location, then the buffered states, and finally the stored location fix.
     */
    private void markJavascriptReady() {
        javascriptReadyRequested = true;
        if (webView == null || !webPageReady || webAppReady) {
            return;
        }
        // Set before the replays, because each send helper drops its message while this flag is
        // false.
        webAppReady = true;
        webView.evaluateJavascript("document.documentElement.classList.add('android-app');window.onAndroidReady && window.onAndroidReady();", null);
        sendCurrentAuthState();
        if (pendingChatStatusJson != null) {
            webView.evaluateJavascript("window.onNativeChatState && window.onNativeChatState(" + pendingChatStatusJson + ");",
                null);
        }
        if (pendingOfflineMapStatusJson != null) {
            webView.evaluateJavascript(
                "window.onNativeOfflineMapState && window.onNativeOfflineMapState(" + pendingOfflineMapStatusJson + ");",
                null
            );
        }
        if (pendingPhotoLocationStateJson != null) {
            webView.evaluateJavascript(
                "window.onNativePhotoLocationState && window.onNativePhotoLocationState("
                    + pendingPhotoLocationStateJson
                    + ");",
                null
            );
        }
        sendVoiceReadinessState();
        sendNavigationPermissionState();
        // A stored fix is sent only while the driver still has access to location.
        if (hasNavigatorAccessForLocation()) {
            replayBestPendingLocation();
        }
        if (hasNavigatorAccessForLocation() && hasLocationPermission()) {
            startLocationForCurrentState();
            refreshGpsAvailabilityStatus();
        }
        if (pendingUpdateStatusJson != null) {
            webView.evaluateJavascript("window.onNativeUpdateStatus && window.onNativeUpdateStatus(" + pendingUpdateStatusJson + ");",
                null);
        }
        dispatchPendingNavigationPolicyStop();
        dispatchPendingExternalRouteRequest();
        if (appUpdateManager != null) {
            appUpdateManager.checkAutomaticallyOnce();
        }
    }

}
