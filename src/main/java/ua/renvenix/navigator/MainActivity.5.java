package ua.renvenix.navigator;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity implements LocationListener {
    private WebView webView;
    private TextToSpeech textToSpeech;
    private PhotoLocationManager photoLocationManager;
    private DriverChatManager driverChatManager;
    private NavigatorAuthManager navigatorAuthManager;
    private OfflineMapManager offlineMapManager;
    private SharedPreferences navigationPreferences;
    private Location pendingGpsLocation;
    private Location pendingApproximateLocation;
    private String pendingGpsStatus;
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;
    private String pendingTtsText;
    private long pendingTtsGeneration = -1L;
    private final NavigationVoiceGate navigationVoiceGate = new NavigationVoiceGate();
    private final OfflineVoiceReadiness offlineVoiceReadiness = new OfflineVoiceReadiness();
    private final Object nativeNavigationTransactionLock = new Object();
    private final NavigationSessionMutationGate navigationSessionMutationGate =
            new NavigationSessionMutationGate(nativeNavigationTransactionLock);
    private final NavigationUiTransactionGate navigationUiTransactionGate =
            new NavigationUiTransactionGate();
    private volatile boolean navigationActive;
    private String activeNavigationDestination;
    private volatile String activeNavigationTripId;
    private volatile long activeNavigationTripGeneration = -1L;
    private volatile String activeNavigationReceiptJson;
    private volatile String loadedMapRegionId;
    private volatile long webPageGeneration;
    private boolean activityResumed;
    private boolean webAppReady;
    private boolean backgroundNavigationServiceReady;
    private boolean ttsReady;
    private boolean ttsInitializing;
    private boolean ttsDestroyed;
    private boolean locationPermissionRequestInFlight;
    private boolean notificationPermissionRequestInFlight;
    private boolean navigationPermissionSetupInProgress;
    private boolean navigationSetupNotificationStepComplete;
    private boolean pendingNavigationPolicyStop;
    private boolean pendingNavigationContinuationStatic;

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The photo manager gets first chance at the result; if it claims the request code,
        // nothing else here runs.
        if (photoLocationManager != null
                && photoLocationManager.handleRequestPermissionsResult(requestCode)) return;
        // 4102: notification permission request
        if (requestCode == 4102) {
            notificationPermissionRequestInFlight = false;
            // A result without a decision, such as an interrupted dialog, ends the whole setup
            // flow and resends the permission state instead of counting as a request.
            if (!NavigationPermissionPolicy.hasPermissionDecision(permissions, grantResults)) {
                navigationSetupNotificationStepComplete = false;
                navigationPermissionSetupInProgress = false;
                sendNavigationPermissionState();
                return;
            }
            recordPermissionRequest("notification_permission_request_count");
            reconcileRuntimePermissionHistory();
            // On Android 13 and later a denied notification permission only shows a hint; setup
            // still continues because GPS works without notifications.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(
                        this,
                        "GPS працюватиме й далі. Для швидкого повернення увімкніть сповіщення в налаштуваннях.",
                        Toast.LENGTH_LONG
                ).show();
            }
            completeNotificationSetupStep();
            return;
        }
        // 4101: location permission request
        if (requestCode != 4101) return;
        locationPermissionRequestInFlight = false;
        if (!NavigationPermissionPolicy.hasPermissionDecision(permissions, grantResults)) {
            denyPendingGeolocation();
            stopNavigationPermissionSetupAtLocation();
            return;
        }
        recordPermissionRequest("location_permission_request_count");
        reconcileRuntimePermissionHistory();
        final boolean granted = hasLocationPermission();

        final GeolocationPermissions.Callback callback = pendingGeoCallback;
        final String origin = pendingGeoOrigin;
        // The pending WebView geolocation request is answered once with the final grant and is not
        // remembered.
        if (callback != null && origin != null) callback.invoke(origin, granted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;

        if (granted) {
            if (navigationActive) {
                ensureBackgroundNavigationService();
                // During active navigation the notification step is requested here only when the
                // setup flow is not already driving it.
                if (!navigationPermissionSetupInProgress) {
                    requestNavigationNotificationPermission();
                }
            } else {
                requestFreshLocation();
            }
        } else {
            sendGpsStatus("permission-denied");
            Toast.makeText(
                    this,
                    "Можна вибрати адресу вручну або дозволити геопозицію в налаштуваннях.",
                    Toast.LENGTH_LONG
            ).show();
        }
        // Setup continues only with fine location; approximate-only access stops it at the
        // location step, with a hint to enable precise location.
        if (hasFineLocationPermission()) {
            completeLocationSetupStep();
        } else if (granted) {
            Toast.makeText(
                    this,
                    "Доступна лише приблизна геопозиція. Для навігації увімкніть точну.",
                    Toast.LENGTH_LONG
            ).show();
            stopNavigationPermissionSetupAtLocation();
        } else {
            stopNavigationPermissionSetupAtLocation();
        }
    }

    private void denyPendingGeolocation() {
        final GeolocationPermissions.Callback callback = pendingGeoCallback;
        final String origin = pendingGeoOrigin;
        if (callback != null && origin != null) callback.invoke(origin, false, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    private static NavigationEventScope navigationScopeFromReceipt(final String receiptJson) {
        try {
            // A null receipt parses as an empty string, which throws JSONException, so a missing
            // receipt yields null rather than a scope.
            final JSONObject receipt = new JSONObject(receiptJson == null ? "" : receiptJson);
            final NavigationEventScope scope = new NavigationEventScope(
                    receipt.optString("tripId", ""),
                    receipt.optLong("generation", -1L));
            // The scope is returned only if it matches its own trip id and generation, so a scope
            // built from defaults like an empty id or -1 is rejected as null.
            return scope.matches(scope.tripId(), scope.tripGeneration()) ? scope : null;
        } catch (final JSONException ignored) {
            return null;
        }
    }

    private void beginNativeNavigation(final String destination, final String receiptJson) {
        try {
            final JSONObject receipt = new JSONObject(receiptJson == null ? "" : receiptJson);
            final String tripId = receipt.optString("tripId", "");
            final long generation = receipt.optLong("generation", -1L);
            // Only a 36-character lowercase hex-and-dash trip id with a positive generation starts
            // navigation; anything else returns before any state changes.
            if (!tripId.matches("[0-9a-f-]{36}") || generation <= 0L) return;
            activeNavigationTripId = tripId;
            activeNavigationTripGeneration = generation;
            activeNavigationReceiptJson = receipt.toString();
        } catch (final JSONException ignored) {
            return;
        }

        // Starting a route may cancel a running voice test, so speech already playing is stopped
        // before navigation voice takes over.
        if (offlineVoiceReadiness.onRouteStarted() && textToSpeech != null) textToSpeech.stop();
        sendVoiceReadinessState();
        navigationActive = true;
        activeNavigationDestination = destination;
        backgroundNavigationServiceReady = false;
        syncContinueRouteShortcut(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Location updates are stopped first so that either the background service or a fresh
        // foreground listener owns updates, never both.
        stopLocationUpdates();
        if (hasLocationPermission()) {
            // Foreground updates start only when the background service could not be ensured.
            if (!ensureBackgroundNavigationService()) startLocationUpdates();
            requestNavigationNotificationPermission();
        } else {
            requestLocationPermission();
        }
        sendNavigationPermissionState();
    }

    private void beginNativeNavigationIfCurrent(
            final String destination,
            final String receiptJson,
            final NavigationEventScope scope,
            final long uiGeneration
    ) {
        // The UI generation and trip scope are checked under the same lock that guards the native
        // transaction, so a stale UI request cannot start navigation after a newer trip or page
        // took over.
        synchronized (nativeNavigationTransactionLock) {
            if (scope == null
                    || !navigationUiTransactionGate.isCurrent(
                            uiGeneration,
                            scope.tripId(),
                            scope.tripGeneration())) return;
            final NavigatorAuthManager authManager = navigatorAuthManager;
            if (authManager == null) return;
            // The trip only starts if the auth manager confirms the scope is still the live active
            // trip.
            authManager.runWithLiveActiveTripScope(
                    scope,
                    () -> beginNativeNavigation(destination, receiptJson));
        }
    }

    private void endNativeNavigation() {
        endNativeNavigation(true);
    }

    private void endNativeNavigation(final boolean releaseMapRegion) {
        endNativeNavigation(releaseMapRegion, null);
    }

    private boolean endNativeNavigation(
            final boolean releaseMapRegion,
            final NavigationEventScope scope
    ) {
        if (scope != null
                && !scope.matches(activeNavigationTripId, activeNavigationTripGeneration)) {
            NavigationForegroundService.stopActiveRoute(this, scope);
            // A scope that no longer matches the active trip only stops that scoped route in the
            // service; local navigation state is left untouched and false tells the caller nothing
            // was ended here.
            return false;
        }
        stopNavigationVoice(navigationVoiceGate.currentGeneration());
        navigationActive = false;
        activeNavigationDestination = null;
        activeNavigationTripId = null;
        activeNavigationTripGeneration = -1L;
        activeNavigationReceiptJson = null;
        backgroundNavigationServiceReady = false;
        syncContinueRouteShortcut(false);
        if (scope == null) NavigationForegroundService.stopActiveRoute(this);
        else NavigationForegroundService.stopActiveRoute(this, scope);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        stopLocationUpdates();
        // Foreground updates resume only while the activity is resumed and location is permitted;
        // otherwise they stay off after navigation ends.
        if (activityResumed && hasLocationPermission()) startLocationUpdates();
        if (releaseMapRegion && offlineMapManager != null && loadedMapRegionId != null) {
            offlineMapManager.releaseTrip(loadedMapRegionId);
        }
        sendNavigationPermissionState();
        return true;
    }

    private void finishNativeNavigationIfCurrent(
            final NavigationEventScope scope,
            final long uiGeneration
    ) {
        synchronized (nativeNavigationTransactionLock) {
            if (scope == null
                    || !navigationUiTransactionGate.isCurrent(
                            uiGeneration,
                            scope.tripId(),
                            scope.tripGeneration())) return;
            // The map region is not released here; the scoped end keeps the loaded region.
            endNativeNavigation(false, scope);
        }
    }

    private void terminateNavigationForAccess() {
        // The flag is set before ending so the web app still learns of the revocation if it is not
        // ready yet; dispatch then delivers it now or later.
        pendingNavigationPolicyStop = true;
        endNativeNavigation();
        dispatchPendingNavigationPolicyStop();
    }

    private void suspendNativeNavigationForAccess() {
        // Unlike a full end, this keeps the map region and the continue-route shortcut and marks
        // the continuation as static for the web app.
        stopNavigationVoice(navigationVoiceGate.currentGeneration());
        navigationActive = false;
        activeNavigationDestination = null;
        activeNavigationTripId = null;
        activeNavigationTripGeneration = -1L;
        activeNavigationReceiptJson = null;
        backgroundNavigationServiceReady = false;
        NavigationForegroundService.stopActiveRoute(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        stopLocationUpdates();
        pendingNavigationContinuationStatic = true;
        dispatchPendingNavigationPolicyStop();
        sendNavigationPermissionState();
    }

    private void dispatchPendingNavigationPolicyStop() {
        // Nothing is sent until the web app is ready; the pending flags stay set so a later call
        // can deliver them.
        if (webView == null || !webAppReady) return;
        if (pendingNavigationContinuationStatic) {
            pendingNavigationContinuationStatic = false;
            webView.evaluateJavascript(
                    "window.onNativeNavigationContinuationStatic"
                            + " && window.onNativeNavigationContinuationStatic();",
                    null
            );
        }
        if (pendingNavigationPolicyStop) {
            pendingNavigationPolicyStop = false;
            webView.evaluateJavascript(
                    "window.onNativeNavigationAccessRevoked"
                            + " && window.onNativeNavigationAccessRevoked();",
                    null
            );
        }
    }

    private void logoutNavigatorAccess() {
        // Logout proceeds only if the durable erase succeeds; on failure the auth state is resent
        // and the user is told logout was cancelled.
        if (!navigationSessionMutationGate.run(() -> {
            if (navigatorAuthManager == null) return false;
            if (!eraseNavigationSessionForLogoutDurably()) return false;
            navigatorAuthManager.logoutNavigatorAccess();
            return true;
        })) {
            runOnUiThread(() -> {
                sendCurrentAuthState();
                Toast.makeText(
                        this,
                        "Не вдалося очистити дані. Вихід скасовано — повторіть спробу.",
                        Toast.LENGTH_LONG).show();
            });
            return;
        }
        if (driverChatManager != null) driverChatManager.handleSignedOut();
        if (photoLocationManager != null) photoLocationManager.handleSignedOut();
        runOnUiThread(this::finishNavigatorLogoutUi);
    }

    private boolean eraseNavigationSessionForLogoutDurably() {
        return NavigationSessionErasePolicy.eraseBeforeLogout(
                () -> navigationPreferences
                        .edit()
                        .remove(trustedLocationKey("odesa_city"))
                        .remove(trustedLocationKey("odesa_oblast"))
                        .commit());
    }

    private void finishNavigatorLogoutUi() {
        navigationActive = false;
        activeNavigationDestination = null;
        activeNavigationTripId = null;
        activeNavigationTripGeneration = -1L;
        activeNavigationReceiptJson = null;
        backgroundNavigationServiceReady = false;
        syncContinueRouteShortcut(false);
        NavigationForegroundService.stopActiveRoute(this);
        if (offlineMapManager != null && loadedMapRegionId != null) {
            offlineMapManager.releaseTrip(loadedMapRegionId);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        cancelCurrentLocationRequest();
        stopLocationUpdates();
        sendNavigationPermissionState();
        pendingGpsLocation = null;
        pendingApproximateLocation = null;
        pendingGpsStatus = null;
        denyPendingGeolocation();
        stopNavigationVoice(navigationVoiceGate.currentGeneration());
        if (webView != null) {
            // Clears the stored active trip in the web app's offline state, then notifies the
            // page; parse errors are swallowed so the callback still runs.
            webView.evaluateJavascript(
                    "(()=>{try{const k='renvenix-offline-navigation:v3';"
                            + "const s=JSON.parse(localStorage.getItem(k)||'null');"
                            + "if(s&&typeof s==='object'){s.activeTrip=null;"
                            + "localStorage.setItem(k,JSON.stringify(s));}}catch(e){}"
                            + "window.onNativeNavigatorLogout&&window.onNativeNavigatorLogout();})();",
                    null);
        }
    }

    private void speakNavigation(final String text, final long generation) {
        if (ttsDestroyed || text == null || text.trim().isEmpty()) return;
        final NavigationVoiceGate.Decision decision = navigationVoiceGate.onSpeak(generation);
        if (!decision.isAccepted()) return;
        // A newer generation drops any queued text and interrupts current speech so older
        // instructions are not spoken after newer ones.
        if (decision.replacesOlderGeneration()) {
            pendingTtsText = null;
            pendingTtsGeneration = -1L;
            if (textToSpeech != null) textToSpeech.stop();
        }
        pendingTtsText = text;
        pendingTtsGeneration = generation;
        if (ttsReady && textToSpeech != null) {
            // Readiness is rechecked right before speaking; if the generation is no longer current
            // or allowed, the text stays pending.
            if (!navigationVoiceGate.isCurrentAndAllowed(generation)) return;
            pendingTtsText = null;
            pendingTtsGeneration = -1L;
            textToSpeech.speak(
                    text,
                    TextToSpeech.QUEUE_FLUSH,
                    null,
                    "renvenix-navigation-" + generation
            );
        } else {
            // When the engine is not ready the text stays pending and is kept until initialisation
            // finishes.
            initializeTextToSpeech();
        }
    }

    private void stopNavigationVoice(final long generationBound) {
        // A bound older than the current generation is ignored, so a late stop cannot cancel a
        // newer session's speech.
        if (generationBound < navigationVoiceGate.currentGeneration()) return;
        navigationVoiceGate.cancelThrough(generationBound);
        // Pending text from a newer generation than the bound survives the stop.
        if (pendingTtsGeneration <= generationBound) {
            pendingTtsText = null;
            pendingTtsGeneration = -1L;
        }
        if (textToSpeech != null) textToSpeech.stop();
    }

    private boolean openNavigationVoiceSession(
            final String receiptJson,
            final long sessionId,
            final long pageGeneration,
            final String voiceMode
    ) {
        final boolean offlineVoice = "trusted_gps".equals(voiceMode);
        final boolean driverVoice = "driver_calculated".equals(voiceMode);
        if (!offlineVoice && !driverVoice) return false;
        // Requests from an earlier page load are refused so a reloaded page's stale session cannot
        // open voice.
        if (!NavigationVoiceGate.belongsToPage(pageGeneration, webPageGeneration)) {
            return false;
        }
        // Offline voice needs fine location and an enabled GPS provider; driver-calculated voice
        // does not.
        if (offlineVoice && (!hasFineLocationPermission() || !isProviderEnabled(LocationManager.GPS_PROVIDER))) {
            return false;
        }
        final NavigationEventScope scope = navigationScopeFromReceipt(receiptJson);
        synchronized (nativeNavigationTransactionLock) {
            if (!navigationActive || scope == null
                    || !scope.matches(activeNavigationTripId, activeNavigationTripGeneration)) {
                return false;
            }
            final NavigatorAuthManager authManager = navigatorAuthManager;
            if (authManager == null) return false;
            // A one-element array lets the lambda report the openSession result back out.
            final boolean[] opened = new boolean[] {false};
            final boolean allowed = authManager.runWithLiveActiveTripScope(
                    scope,
                    () -> opened[0] = navigationVoiceGate.openSession(sessionId, pageGeneration));
            if (!allowed || !opened[0]) return false;
            // Drop speech queued for older generations once the new session is open.
            runOnUiThread(() -> {
                // The cleanup is skipped if another session opened before this UI task ran.
                if (navigationVoiceGate.currentGeneration() != pageGeneration) return;
                if (pendingTtsGeneration < pageGeneration) {
                    pendingTtsText = null;
                    pendingTtsGeneration = -1L;
                }
                if (textToSpeech != null) textToSpeech.stop();
            });
            return true;
        }
    }

    private boolean prepareOfflineVoice() {
        // Voice preparation is refused during navigation or a pending trip continuation so it
        // cannot disturb route speech.
        if (navigationActive
                || navigatorAuthManager != null && navigatorAuthManager.hasActiveTripContinuation()) return false;
        // Returning true here means initialisation was started, not that offline voice is ready
        // yet.
        if (textToSpeech == null || ttsInitializing) {
            initializeTextToSpeech();
            return true;
        }
        configureOfflineVoice(textToSpeech);
        return offlineVoiceReadiness.snapshot().offlineReady;
    }

    private boolean testOfflineVoice() {
        final boolean securityLocked = navigationActive
                || navigatorAuthManager != null && navigatorAuthManager.hasActiveTripContinuation();
        final OfflineVoiceReadiness.TestRequest request =
                offlineVoiceReadiness.requestTest(securityLocked);
        if (!request.isAccepted() || textToSpeech == null || !ttsReady) {
            // A refused or not-yet-ready test triggers preparation unless navigation locks voice
            // changes.
            if (!securityLocked) prepareOfflineVoice();
            sendVoiceReadinessState();
            return false;
        }
        if (request.shouldStopPrevious()) textToSpeech.stop();
        final int result;
        try {
            result = textToSpeech.speak(
                    "Перевірка голосу RENVENIX. Якщо ви це чуєте, голос працює.",
                    TextToSpeech.QUEUE_FLUSH,
                    null,
                    "renvenix-voice-test-" + request.generation()
            );
        } catch (final RuntimeException ignored) {
            // A speak call that throws is recorded as a failed synthesis request for this
            // generation.
            offlineVoiceReadiness.onSynthesisRequestResult(request.generation(), false);
            sendVoiceReadinessState();
            return false;
        }
        offlineVoiceReadiness.onSynthesisRequestResult(
                request.generation(),
                result == TextToSpeech.SUCCESS
        );
        sendVoiceReadinessState();
        return result == TextToSpeech.SUCCESS;
    }

    private boolean openVoiceDataSettings() {
        if (navigationActive
                || navigatorAuthManager != null && navigatorAuthManager.hasActiveTripContinuation()) return false;
        final Intent intent = new Intent("android.speech.tts.engine.INSTALL_TTS_DATA");
        // Returns false when no activity handles the install action, before attempting to start
        // it.
        if (intent.resolveActivity(getPackageManager()) == null) return false;
        try {
            startActivity(intent);
        } catch (final ActivityNotFoundException ignored) {
            return false;
        }
        return true;
    }

}
