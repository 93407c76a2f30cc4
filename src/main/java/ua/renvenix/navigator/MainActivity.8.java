package ua.renvenix.navigator;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity implements LocationListener {
    private boolean activityResumed;
    private boolean installerLaunchReserved;
    private SharedPreferences navigationPreferences;
    private OfflineMapManager offlineMapManager;
    private NavigatorAuthManager navigatorAuthManager;
    private AppUpdateManager appUpdateManager;
    private final NavigationVoiceGate navigationVoiceGate = new NavigationVoiceGate();
    private volatile long webPageGeneration;
    private volatile String pendingNavigationPermissionStateJson;

    private final Object nativeNavigationTransactionLock = new Object();
    private final NavigationSessionMutationGate navigationSessionMutationGate =
            new NavigationSessionMutationGate(nativeNavigationTransactionLock);
    private final NavigationUiTransactionGate navigationUiTransactionGate =
            new NavigationUiTransactionGate();

    private volatile String loadedMapRegionId;
    private volatile String loadedMapRevision;
    private volatile boolean navigationActive;

    public final class AndroidBridge {
        @JavascriptInterface
        public boolean setLoadedMapRegion(String regionId) {
            if (!isCurrentDocumentHost()) {
                return false;
            }

            final String loadedRegionId = normalizeIdentifier(regionId);
            if (!isSupportedRegion(loadedRegionId) || offlineMapManager == null
                    || !offlineMapManager.isInstalled(loadedRegionId)) {
                return false;
            }
            final String servingRevision = offlineMapManager.servingRevision(loadedRegionId);
            if (servingRevision == null) {
                return false;
            }

            loadedMapRegionId = loadedRegionId;
            loadedMapRevision = servingRevision;
            return true;
        }

        @JavascriptInterface
        public boolean setLoadedMapRevision(String regionId, String revision) {
            if (!isCurrentDocumentHost()) {
                return false;
            }

            final String loadedRegionId = normalizeIdentifier(regionId);
            final String loadedRevision = revision == null ? "" : revision.trim();
            if (isSupportedRegion(loadedRegionId) && offlineMapManager != null
                    && offlineMapManager.isInstalled(loadedRegionId)
                    && offlineMapManager.isServingRevision(loadedRegionId, loadedRevision)) {
                loadedMapRegionId = loadedRegionId;
                loadedMapRevision = loadedRevision;
                return true;
            }
            return false;
        }

        @JavascriptInterface
        public void reportOfflineMapLoadFailure(String regionId) {
            if (!isCurrentDocumentHost()) {
                return;
            }
            final String failedRegionId = normalizeIdentifier(regionId);
            // While navigation is active no load failure is recorded, so the map under a running
            // trip is never marked as failed.
            if (navigationActive || !isSupportedRegion(failedRegionId) || offlineMapManager == null) {
                return;
            }
            // A region that this bridge already reported as loaded is not marked as failed.
            if (failedRegionId.equals(loadedMapRegionId)) {
                return;
            }
            offlineMapManager.reportLoadFailure(failedRegionId);
        }

        @JavascriptInterface
        public void reportOfflineMapRevisionLoadFailure(String regionId, String revision) {
            if (!isCurrentDocumentHost()) {
                return;
            }
            final String failedRegionId = normalizeIdentifier(regionId);
            if (navigationActive || !isSupportedRegion(failedRegionId) || offlineMapManager == null) {
                return;
            }
            final String failedRevision = revision == null ? "" : revision.trim();
            // A null revision is never treated as the loaded one, even though it trims to the same
            // empty string as a blank revision.
            if (failedRegionId.equals(loadedMapRegionId) && revision != null
                    && failedRevision.equals(loadedMapRevision)) {
                return;
            }
            offlineMapManager.reportLoadFailure(failedRegionId, failedRevision);
        }

        @JavascriptInterface
        public void completeOfflineMapStartup(boolean addressSearchAvailable) {
            if (!isCurrentDocumentHost()) {
                return;
            }
            // Stale trips are released only when there is no trip to continue and no live
            // navigation; otherwise the pinned map of that trip would be freed.
            if ((navigatorAuthManager == null
                    || !navigatorAuthManager.hasActiveTripContinuation())
                    && !navigationActive && offlineMapManager != null) {
                offlineMapManager.allowActivationAndReleaseStaleTrips();
            }
        }

        @JavascriptInterface
        public String startNavigationV2(String destinationJson, String sessionToken) {
            if (!isCurrentDocumentHost()) {
                return "";
            }
            if (navigatorAuthManager == null || !navigatorAuthManager.mayStartNewTrip()) {
                runOnUiThread(() -> requireNavigatorAccess(
                        "Спочатку увійдіть через Telegram, щоб почати маршрут."));
                return "";
            }
            final String startedReceipt;
            final NavigationEventScope nativeScope;
            final long transactionGeneration;
            // The checks made before the lock are repeated here because the page, the gate or the
            // sign-in state can change between the first check and taking the lock; only the
            // checks inside the lock decide.
            synchronized (nativeNavigationTransactionLock) {
                if (!isCurrentDocumentHost()
                        || !navigationUiTransactionGate.canAcceptTransactions()
                        || installerLaunchReserved || navigatorAuthManager == null
                        || !navigatorAuthManager.mayStartNewTrip()) {
                    return "";
                }
                // Region and revision are read once into locals so the pin, the trip start and the
                // release all use the same pair even if another bridge call updates the fields
                // meanwhile.
                final String regionId = loadedMapRegionId;
                final String revision = loadedMapRevision;
                if (offlineMapManager == null || regionId == null || revision == null
                        || !offlineMapManager.pinTrip(regionId, revision)) {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this,
                            "Не вдалося зафіксувати версію офлайн-карти.", Toast.LENGTH_LONG).show());
                    return "";
                }
                NavigatorAuthManager.TripStart tripStart =
                        navigatorAuthManager.beginActiveTrip(regionId, revision, destinationJson);
                // When the trip cannot begin, the pin taken just above is released so a failed
                // start leaves no region held.
                if (tripStart == null) {
                    offlineMapManager.releaseTrip(regionId);
                    return "";
                }
                startedReceipt = tripStart.receiptJson;
                nativeScope = tripStart.scope();
                // The generation is issued inside the lock, so a later start, resume or finish
                // always gets a newer generation than this one.
                transactionGeneration = navigationUiTransactionGate.issue(nativeScope);
            }
            // The native UI starts the trip only if this transaction is still the current one.
            runOnUiThread(() ->
                    beginNativeNavigationIfCurrent(sessionToken, startedReceipt, nativeScope,
                            transactionGeneration));
            return startedReceipt;
        }

        @JavascriptInterface
        public String resumeNavigationV2(
                String tripId, String destinationJson, String sessionToken) {
            if (!isCurrentDocumentHost()) {
                return "";
            }
            if (navigatorAuthManager == null || offlineMapManager == null) {
                return "";
            }
            final String resumedReceipt;
            final NavigationEventScope nativeScope;
            final long transactionGeneration;
            synchronized (nativeNavigationTransactionLock) {
                if (!isCurrentDocumentHost()
                        || !navigationUiTransactionGate.canAcceptTransactions()) {
                    return "";
                }
                // A null, empty or blank trip id selects recovery of the stored active trip
                // instead of resuming a named one.
                final String activeTripId =
                        tripId == null || tripId.trim().isEmpty() ? null : tripId;
                final String receiptJson = activeTripId == null
                        ? navigatorAuthManager.recoverActiveTrip(destinationJson)
                        : navigatorAuthManager.resumeActiveTrip(tripId, destinationJson);
                if (receiptJson == null || receiptJson.isEmpty()) {
                    return "";
                }
                try {
                    JSONObject receipt = new JSONObject(receiptJson);
                    final String regionId = receipt.optString("regionId", "");
                    final String revision = receipt.optString("mapRevision", "");
                    // The receipt's region and revision must still be served and pinnable; a
                    // receipt for a revision that is no longer served is refused.
                    if (!isSupportedRegion(regionId)
                            || !offlineMapManager.isServingRevision(regionId, revision)
                            || !offlineMapManager.pinTrip(regionId, revision)) {
                        return "";
                    }
                    // The loaded map is set to the receipt's pair so later failure reports and
                    // starts refer to the map the resumed trip uses.
                    loadedMapRegionId = regionId;
                    loadedMapRevision = revision;
                    // A receipt whose mode is not "live" is returned without issuing a
                    // transaction, so no native navigation is started for it.
                    if (!"live".equals(receipt.optString("mode", ""))) {
                        return receiptJson;
                    }
                    nativeScope = navigationScopeFromReceipt(receiptJson);
                    if (nativeScope == null) {
                        return "";
                    }
                    resumedReceipt = receiptJson;
                    transactionGeneration = navigationUiTransactionGate.issue(nativeScope);
                } catch (JSONException ignored) {
                    return "";
                }
            }
            runOnUiThread(() ->
                    beginNativeNavigationIfCurrent(sessionToken, resumedReceipt, nativeScope,
                            transactionGeneration));
            return resumedReceipt;
        }

        @JavascriptInterface
        public boolean finishNavigationV2(String receiptJson, String sessionToken) {
            if (!isCurrentDocumentHost()) {
                return false;
            }
            if (navigatorAuthManager == null) {
                return false;
            }
            final NavigationEventScope nativeScope;
            final long transactionGeneration;
            synchronized (nativeNavigationTransactionLock) {
                if (!isCurrentDocumentHost()
                        || !navigationUiTransactionGate.canAcceptTransactions()) {
                    return false;
                }
                NavigatorAuthManager.TripCompletion completion =
                        navigatorAuthManager.finishActiveTrip(receiptJson);
                if (completion == null) {
                    return false;
                }
                // The map pin is released inside the lock before the native finish is scheduled,
                // so a new start cannot reuse the pin of the finished trip.
                if (offlineMapManager != null) {
                    offlineMapManager.releaseTrip(completion.regionId);
                }
                // The scope is built from the completion's trip id and generation, so the native
                // finish only matches navigation started for that trip.
                nativeScope = new NavigationEventScope(
                        completion.tripId, completion.generation);
                transactionGeneration = navigationUiTransactionGate.issue(nativeScope);
            }
            // Finish only the native navigation issued by this transaction.
            runOnUiThread(() ->
                    finishNativeNavigationIfCurrent(nativeScope, transactionGeneration));
            return true;
        }

        @JavascriptInterface
        public boolean canRerouteActiveTrip(String tripId, String receiptJson) {
            return isCurrentDocumentHost() && navigatorAuthManager != null
                    && navigatorAuthManager.mayRerouteActiveTrip(tripId, receiptJson);
        }

        @JavascriptInterface
        public boolean saveActiveTripLocationCorrection(String locationJson, String tripId,
                                                        String receiptJson) {
            if (!isCurrentDocumentHost()) return false;
            JSONObject location = validateTrustedLocationPayload(locationJson, false);
            if (location == null) return false;
            final String regionId = location.optString("regionId", "");
            final String source = location.optString("source", "");
            // The selected region is read inside the mutation gate so it cannot change between the
            // check and the save.
            return navigationSessionMutationGate.run(() -> {
                if (!isCurrentDocumentHost() || navigatorAuthManager == null) return false;
                final String selectedRegionId =
                        navigationPreferences.getString("selected_region_id", null);
                // The source must pass the manual-source policy and also be exactly "manual" or
                // "manual_photo"; any other source is refused even if the policy accepts it.
                if (!isSupportedRegion(selectedRegionId)
                        || !selectedRegionId.equals(regionId)
                        || !TrustedLocationSourcePolicy.isManualSource(source)
                        || (!"manual".equals(source)
                        && !"manual_photo".equals(source))) {
                    return false;
                }
                return navigatorAuthManager.saveActiveTripLocationCorrection(
                        tripId,
                        receiptJson,
                        regionId,
                        source,
                        () -> navigationPreferences.edit()
                                .putString(trustedLocationKey(regionId), location.toString())
                                .commit());
            });
        }

        @JavascriptInterface
        public long getNavigationVoiceGenerationBase() {
            // A value of -1 tells a page that is not the current document that it has no
            // generation base.
            if (!isCurrentDocumentHost()) return -1;
            return NavigationVoiceGate.pageGenerationBase(webPageGeneration);
        }

        @JavascriptInterface
        public long getNavigationVoiceSafetyEpoch() {
            if (!isCurrentDocumentHost()) return -1;
            return navigationVoiceGate.safetyEpoch();
        }

        @JavascriptInterface
        public boolean openNavigationVoiceSession(
                String sessionToken, long pageGeneration, long safetyEpoch, String receiptJson) {
            return isCurrentDocumentHost() && MainActivity.this.openNavigationVoiceSession(
                    sessionToken, pageGeneration, safetyEpoch, receiptJson);
        }

        @JavascriptInterface
        public void speakNavigation(
                String text, long pageGeneration) {
            if (!isCurrentDocumentHost()) return;
            runOnUiThreadIfCurrent(() -> {
                // Navigation state and access are checked again on the UI thread, because they can
                // change after the bridge call was queued.
                if (navigationActive
                        && NavigationVoiceGate.belongsToPage(
                        pageGeneration, webPageGeneration)
                        && (hasNavigatorAccessForLocation()
                        || (navigatorAuthManager != null
                        && navigatorAuthManager.mayFinishActiveTrip()))) {
                    MainActivity.this.speakNavigation(text, pageGeneration);
                }
            });
        }

        @JavascriptInterface
        public void stopNavigationVoice(long pageGeneration) {
            if (!isCurrentDocumentHost()) return;
            runOnUiThreadIfCurrent(() -> MainActivity.this.stopNavigationVoice(pageGeneration));
        }

        @JavascriptInterface
        public void speak(String text) {
            // Old speech channel without a page generation argument; ignored.
        }

        /**
         * Old unscoped start command; always refused.
         */
        @JavascriptInterface
        public boolean startNavigation(String destinationJson) {
            return false;
        }

        @JavascriptInterface
        public void stopNavigation() {
            // Old unscoped stop command; does nothing.
        }

        @JavascriptInterface
        public void requestLocation() {
            if (!isCurrentDocumentHost()) return;
            runOnUiThreadIfCurrent(MainActivity.this::requestFreshLocation);
        }

        @JavascriptInterface
        public String getNavigationPermissionState() {
            if (!isCurrentDocumentHost()) return "{}";
            // The field is read once into a local so a concurrent update between the null check
            // and the return cannot yield null.
            String state = pendingNavigationPermissionStateJson;
            return state == null ? "{}" : state;
        }

        @JavascriptInterface
        public boolean requestNavigationSetup() {
            if (!isCurrentDocumentHost()) return false;
            // Without navigator access the setup is refused and the sign-in prompt is shown
            // instead of the permission flow.
            if (!hasNavigatorAccessForLocation()) {
                runOnUiThread(() -> requireNavigatorAccess(
                        "Спочатку увійдіть через Telegram, щоб налаштувати навігацію."));
                return false;
            }
            runOnUiThreadIfCurrent(MainActivity.this::beginNavigationPermissionSetup);
            return true;
        }

        @JavascriptInterface
        public void openBatteryOptimizationSettings() {
            if (!isCurrentDocumentHost()) return;
            runOnUiThreadIfCurrent(MainActivity.this::openBatteryOptimizationSettings);
        }

        @JavascriptInterface
        public void javascriptReady() {
            if (!isCurrentDocumentHost()) return;
            runOnUiThreadIfCurrent(MainActivity.this::markJavascriptReady);
        }

        @JavascriptInterface
        public void openLocationSettings() {
            if (!isCurrentDocumentHost()) return;
            runOnUiThreadIfCurrent(() ->
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        }

        @JavascriptInterface
        public void openAppSettings() {
            if (!isCurrentDocumentHost()) return;
            runOnUiThreadIfCurrent(() -> {
                Intent intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            });
        }

        @JavascriptInterface
        public void openNavigatorDefaults() {
            if (!isCurrentDocumentHost()) return;
            runOnUiThreadIfCurrent(MainActivity.this::openNavigatorDefaultsSettings);
        }

        @JavascriptInterface
        public boolean testNavigatorChoice() {
            if (!isCurrentDocumentHost()) return false;
            runOnUiThreadIfCurrent(MainActivity.this::testNavigatorResolver);
            return true;
        }

        @JavascriptInterface
        public void pinNewRouteShortcut() {
            if (!isCurrentDocumentHost()) return;
            runOnUiThreadIfCurrent(() -> {
                // The shortcut request runs only while the activity is resumed; in the background
                // it is dropped.
                if (activityResumed) {
                    requestPinnedNewRouteShortcutWithFeedback();
                }
            });
        }

        @JavascriptInterface
        public String getBootstrapState() {
            if (!isCurrentDocumentHost()) {
                // A non-current page gets the same empty bootstrap state as a signed-out user, so
                // both see no region and no trusted location.
                return "{\"schemaVersion\":3,\"selectedRegionId\":null,\"trustedLocation\":null}";
            }
            if (navigatorAuthManager == null || !navigatorAuthManager.canUseNavigator()) {
                return "{\"schemaVersion\":3,\"selectedRegionId\":null,\"trustedLocation\":null}";
            }
            return buildBootstrapState();
        }

        @JavascriptInterface
        public boolean setSelectedRegion(String regionId) {
            if (!isCurrentDocumentHost()) {
                return false;
            }
            // Clearing the selected region is allowed without navigator access; only choosing a
            // region needs it.
            if (normalizeIdentifier(regionId).isEmpty()) {
                return navigationPreferences.edit().remove("selected_region_id").commit();
            }
            if (navigatorAuthManager == null || !navigatorAuthManager.canUseNavigator()) {
                return false;
            }
            return persistSelectedRegion(regionId);
        }

        @JavascriptInterface
        public boolean saveTrustedLocation(String locationJson) {
            if (!isCurrentDocumentHost()) {
                return false;
            }
            // The page and access are checked again inside the gate, so no location is saved for a
            // page that has been replaced meanwhile.
            return navigationSessionMutationGate.run(() ->
                    isCurrentDocumentHost() && hasNavigatorAccessForLocation()
                            && persistTrustedLocation(locationJson, false));
        }

        @JavascriptInterface
        public boolean commitArrival(String locationJson) {
            if (!isCurrentDocumentHost()) {
                return false;
            }
            // Arrival uses the same path as saving a location, with the flag set to true.
            return navigationSessionMutationGate.run(() ->
                    isCurrentDocumentHost() && hasNavigatorAccessForLocation()
                            && persistTrustedLocation(locationJson, true));
        }

        @JavascriptInterface
        public String getAppInfo() {
            if (!isCurrentDocumentHost()) return "{}";
            return appUpdateManager != null ? appUpdateManager.appInfoJson() : "{}";
        }

        @JavascriptInterface
        public void checkForUpdates() {
            if (!isCurrentDocumentHost()) return;
            if (appUpdateManager != null) appUpdateManager.checkForUpdates(true);
        }

        @JavascriptInterface
        public void downloadUpdate() {
            if (!isCurrentDocumentHost()) return;
            if (appUpdateManager != null) appUpdateManager.downloadAvailableUpdate();
        }

        @JavascriptInterface
        public void installDownloadedUpdate() {
            if (!isCurrentDocumentHost()) return;
            runOnUiThreadIfCurrent(() -> {
                // Re-check the trip state right before opening the installer.
                if (!AppUpdateInstallPolicy.canOpenInstaller(hasProtectedTripState())) {
                    if (appUpdateManager != null) {
                        appUpdateManager.reportInstallerBlockedByNavigation();
                    }
                    Toast.makeText(MainActivity.this,
                            "Завершіть маршрут перед встановленням оновлення.", Toast.LENGTH_LONG).show();
                    return;
                }
                if (appUpdateManager != null) appUpdateManager.installDownloadedUpdate();
            });
        }
    }
}
