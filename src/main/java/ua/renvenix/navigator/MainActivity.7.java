package ua.renvenix.navigator;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity implements LocationListener {
  private WebView webView;
  private boolean webPageReady;
  private boolean webViewExplicitlyPaused;
  private boolean activityResumed;
  private OfflineMapManager offlineMapManager;
  private DriverChatManager driverChatManager;
  private NavigatorAuthManager navigatorAuthManager;
  private PhotoLocationManager photoLocationManager;
  private AppUpdateManager appUpdateManager;
  private String pendingAuthStatusJson;
  private boolean webAppReady;
  private boolean javascriptReadyRequested;
  private TextToSpeech textToSpeech;
  private String pendingTtsText;
  private long pendingTtsGeneration = -1L;
  private boolean ttsReady;
  private boolean ttsInitializing;
  private boolean ttsDestroyed;
  private Integer androidBootCount;
  private GeolocationPermissions.Callback pendingGeoCallback;
  private String pendingGeoOrigin;
  private final OfflineVoiceReadiness offlineVoiceReadiness = new OfflineVoiceReadiness();
  private final WebViewGenerationGate webViewGenerationGate = new WebViewGenerationGate();
  private final Object nativeNavigationTransactionLock = new Object();
  private final NavigationUiTransactionGate navigationUiTransactionGate = new NavigationUiTransactionGate();
  private String pendingPermissionSettingsStep;
  private boolean navigationPermissionSetupInProgress;
  private boolean locationPermissionRequestInFlight;
  private boolean notificationPermissionRequestInFlight;
  private boolean gpsUpdatesRegistered;
  private Location pendingGpsLocation;
  private Location pendingApproximateLocation;
  private boolean backgroundNavigationServiceReady;
  private volatile String loadedMapRegionId;
  private volatile boolean navigationActive;

  private long pausedAtElapsedRealtimeMs = -1L;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (appUpdateManager != null && appUpdateManager.handleActivityResult(requestCode, resultCode)) return;
    if (photoLocationManager != null && photoLocationManager.handleActivityResult(requestCode, resultCode, data)) return;
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    recreateWebViewAfterExplicitRelaunch(intent);
    handleIncomingIntent(intent);
    consumeHandledIntent();
    if (webView != null && webAppReady) {
      webView.evaluateJavascript("window.onNativeNavigationReturn && window.onNativeNavigationReturn();", null);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    activityResumed = true;
    // Reconcile permission request history before any setup code uses it.
    reconcileRuntimePermissionHistory();
    if (navigatorAuthManager != null) navigatorAuthManager.onResume();
    long pausedMs = -1L;
    if (pausedAtElapsedRealtimeMs >= 0L) {
      // Clamped at zero so the value passed to onNativeResume is never negative;
      // pausedAtElapsedRealtimeMs is reset to -1 so a later resume without a pause reports
      // nothing.
      pausedMs = Math.max(0L, SystemClock.elapsedRealtime() - pausedAtElapsedRealtimeMs);
      pausedAtElapsedRealtimeMs = -1L;
    }
    if (webView != null) {
      // WebView.onResume is called only if onPause actually paused the WebView, which is skipped
      // while a trip keeps location alive in the background.
      if (webViewExplicitlyPaused) {
        webView.onResume();
        webViewExplicitlyPaused = false;
      }
      // onNativeResume fires only when a pause was recorded; a first resume keeps pausedMs at -1
      // and sends no call.
      if (webPageReady && pausedMs >= 0L) {
        webView.evaluateJavascript("window.onNativeResume && window.onNativeResume(" + pausedMs + ");", null);
      }
    }
    if (webPageReady && hasNavigatorAccessForLocation()) {
      if (hasLocationPermission()) {
        if (!hasFineLocationPermission() && gpsUpdatesRegistered) {
          // Only approximate location is granted now; drop the GPS listener registered
          // under the previous grant.
          stopLocationUpdates();
        }
        startLocationForCurrentState();
        replayBestPendingLocation();
      } else {
        stopLocationUpdates();
        pendingGpsLocation = null;
        pendingApproximateLocation = null;
        sendGpsStatus("permission-denied");
      }
    } else if (webPageReady) {
      stopLocationUpdates();
      pendingGpsLocation = null;
      pendingApproximateLocation = null;
      sendCurrentAuthState();
    }
    dispatchPendingExternalRouteRequest();
    if (appUpdateManager != null) appUpdateManager.onResume();
    // The pending step is read and cleared first, so a second resume does not replay a settings
    // return.
    String pendingPermissionStep = pendingPermissionSettingsStep;
    pendingPermissionSettingsStep = null;
    if ("location".equals(pendingPermissionStep)) {
      boolean granted = hasLocationPermission();
      // The stored WebView geolocation callback is answered with the current grant and then
      // dropped, so it is invoked at most once; retain is false so the answer is not remembered.
      if (pendingGeoCallback != null && pendingGeoOrigin != null) {
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
      }
      pendingGeoCallback = null;
      pendingGeoOrigin = null;
      if (granted) requestFreshLocation();
      // Setup moves past the location step only with fine location; approximate-only access ends
      // the setup at that step even though a fresh fix was requested.
      if (hasFineLocationPermission()) completeLocationSetupStep();
      else stopNavigationPermissionSetupAtLocation();
    } else if ("notifications".equals(pendingPermissionStep)) {
      completeNotificationSetupStep();
    } else if (navigationPermissionSetupInProgress
        && !locationPermissionRequestInFlight
        && !notificationPermissionRequestInFlight) {
      continueNavigationPermissionSetup();
    } else {
      sendNavigationPermissionState();
    }
  }

  @Override
  protected void onPause() {
    activityResumed = false;
    pausedAtElapsedRealtimeMs = SystemClock.elapsedRealtime();
    cancelCurrentLocationRequest();
    // A pause keeps location and the WebView running only when navigation is active and the
    // background service is ready; otherwise both are stopped so nothing runs unseen.
    boolean keepLocationAlive = navigationActive && backgroundNavigationServiceReady;
    if (webView != null) {
      // The page is told whether location stays alive before updates stop, so it can tell a paused
      // trip from one that keeps tracking.
      webView.evaluateJavascript(
          "window.onNativePause && window.onNativePause(" + keepLocationAlive + ");",
          null);
    }
    if (!keepLocationAlive) stopLocationUpdates();
    if (webView != null && !keepLocationAlive) {
      webView.onPause();
      webViewExplicitlyPaused = true;
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    activityResumed = false;
    // Retiring the generation and the UI host under the transaction lock keeps a concurrent
    // navigation transaction from seeing a half-retired host; bridge calls from the old document
    // fail isCurrent after this.
    synchronized (nativeNavigationTransactionLock) {
      webViewGenerationGate.retire(webViewGenerationGate.current());
      navigationUiTransactionGate.retireHost();
    }
    unregisterBackgroundNavigationReceiver();
    // The native trip ends only when the policy says so from finishing and configuration-change
    // state, so a rotation does not drop an active route.
    if (ActivityDestroyPolicy.shouldTerminateNativeTrip(
        isFinishing(), isChangingConfigurations())) {
      if (navigationActive) endNativeNavigation(false);
      else NavigationForegroundService.stopActiveRoute(this);
    }
    stopLocationUpdates();
    // TTS flags are cleared before shutdown so an init callback arriving late sees a destroyed
    // engine and does not mark it ready.
    ttsDestroyed = true;
    ttsInitializing = false;
    ttsReady = false;
    offlineVoiceReadiness.cancelTest();
    // The field is nulled before stop and shutdown so no other path uses an engine that is
    // shutting down.
    TextToSpeech engine = textToSpeech;
    textToSpeech = null;
    if (engine != null) {
      engine.stop();
      engine.shutdown();
    }
    pendingTtsText = null;
    pendingTtsGeneration = -1L;
    if (photoLocationManager != null) photoLocationManager.shutdown();
    if (webView != null) {
      // The bridge is removed before destroy so the page can no longer call into this activity.
      webView.removeJavascriptInterface("AndroidBridge");
      webView.destroy();
    }
    if (appUpdateManager != null) appUpdateManager.shutdown();
    if (offlineMapManager != null) offlineMapManager.shutdown();
    if (driverChatManager != null) driverChatManager.shutdown();
    if (navigatorAuthManager != null) navigatorAuthManager.shutdown();
    webPageReady = false;
    webAppReady = false;
    javascriptReadyRequested = false;
    super.onDestroy();
  }

  /**
   * JavaScript interface methods run on a WebView background thread, so UI work is posted with
   * runOnUiThread and each entry point first checks the host generation.
   */
  public final class AndroidBridge {
    // Each WebView generation gets its own bridge; calls from a retired document are ignored.
    private final long hostGeneration;

    private AndroidBridge(long hostGeneration) {
      this.hostGeneration = hostGeneration;
    }

    private boolean isCurrentDocumentHost() {
      return webViewGenerationGate.isCurrent(hostGeneration);
    }

    /**
     * The generation is checked again on the UI thread because the WebView may be retired between
     * the bridge call and the posted action.
     */
    private void runOnUiThreadIfCurrent(final Runnable action) {
      runOnUiThread(() -> {
        if (isCurrentDocumentHost()) action.run();
      });
    }

    @JavascriptInterface
    public boolean isNativeApp() {
      // A retired document is told it is not inside the native app, which turns off its native
      // paths.
      return isCurrentDocumentHost();
    }

    @JavascriptInterface
    public String getLocationClockSnapshot() {
      // An empty object is returned to retired documents so callers still parse JSON.
      if (!isCurrentDocumentHost()) return "{}";
      // Never expose wall time or live elapsed time from a retired generation.
      JSONObject snapshot = new JSONObject();
      try {
        // Elapsed nanoseconds are sent as a string because a long of that size can lose precision
        // as a JavaScript number.
        snapshot.put("elapsedRealtimeNanos",
            Long.toString(SystemClock.elapsedRealtimeNanos()));
        snapshot.put("wallTimeMs", System.currentTimeMillis());
        if (androidBootCount != null) snapshot.put("bootCount", androidBootCount);
      } catch (JSONException ignored) {
        // Numeric fields are valid; this keeps the interface total rather than throwing into
        // WebView.
      }
      return snapshot.toString();
    }

    @JavascriptInterface
    public String getAuthState() {
      if (!isCurrentDocumentHost()) return "{}";
      // Fallback order is live manager state, then the last stored status, then a generic access
      // error.
      return navigatorAuthManager != null ? navigatorAuthManager.stateJson()
          : pendingAuthStatusJson != null ? pendingAuthStatusJson
          : authErrorState("Не вдалося перевірити доступ.").toString();
    }

    @JavascriptInterface
    public void beginTelegramAuthorization() {
      if (!isCurrentDocumentHost()) return;
      if (navigatorAuthManager != null) navigatorAuthManager.beginTelegramAuthorization();
      else runOnUiThread(MainActivity.this::sendCurrentAuthState);
    }

    @JavascriptInterface
    public void retryAuthorization() {
      if (!isCurrentDocumentHost()) return;
      if (navigatorAuthManager != null) navigatorAuthManager.retryAuthorization();
      else runOnUiThread(MainActivity.this::sendCurrentAuthState);
    }

    @JavascriptInterface
    public void manageNavigatorAccess() {
      if (!isCurrentDocumentHost()) return;
      if (navigatorAuthManager != null) navigatorAuthManager.manageAccess();
      else runOnUiThread(MainActivity.this::sendCurrentAuthState);
    }

    @JavascriptInterface
    public void logoutNavigatorAccess() {
      if (!isCurrentDocumentHost()) return;
      MainActivity.this.logoutNavigatorAccess();
    }

    @JavascriptInterface
    public void logoutNavigator() {
      if (!isCurrentDocumentHost()) return;
      MainActivity.this.logoutNavigatorAccess();
    }

    @JavascriptInterface
    public String getVoiceReadinessState() {
      if (!isCurrentDocumentHost()) return "{}";
      return voiceReadinessState().toString();
    }

    @JavascriptInterface
    public boolean prepareOfflineVoice() {
      if (!isCurrentDocumentHost()) return false;
      runOnUiThreadIfCurrent(MainActivity.this::prepareOfflineVoice);
      // The return only reports whether the request can take effect now; the preparation runs
      // later on the UI thread, and is refused during a drive or a pending trip continuation.
      return !navigationActive
          && (navigatorAuthManager == null || !navigatorAuthManager.hasActiveTripContinuation());
    }

    @JavascriptInterface
    public boolean testOfflineVoice() {
      if (!isCurrentDocumentHost()) return false;
      runOnUiThreadIfCurrent(MainActivity.this::testOfflineVoice);
      return !navigationActive
          && (navigatorAuthManager == null || !navigatorAuthManager.hasActiveTripContinuation());
    }

    @JavascriptInterface
    public boolean confirmOfflineVoiceHeard(long attemptId) {
      if (!isCurrentDocumentHost()) return false;
      boolean accepted = offlineVoiceReadiness.confirmHeard(attemptId);
      if (accepted) sendVoiceReadinessState();
      return accepted;
    }

    @JavascriptInterface
    public boolean openVoiceDataSettings() {
      if (!isCurrentDocumentHost()) return false;
      boolean noActiveDrive =
          !navigationActive
              && (navigatorAuthManager == null || !navigatorAuthManager.hasActiveTripContinuation());
      Intent settings = new Intent("android.speech.tts.engine.INSTALL_TTS_DATA");
      // False is returned, with nothing started, during a drive or when no activity handles the
      // TTS data install intent, so the page learns at once that settings will not open.
      if (!noActiveDrive || settings.resolveActivity(getPackageManager()) == null) return false;
      runOnUiThreadIfCurrent(MainActivity.this::openVoiceDataSettings);
      return true;
    }

    @JavascriptInterface
    public String getSafeDiagnosticsReport(String errors) {
      if (!isCurrentDocumentHost()) return "";
      return safeDiagnosticsReport(errors);
    }

    @JavascriptInterface
    public boolean copySafeDiagnostics(String errors) {
      if (!isCurrentDocumentHost()) return false;
      return MainActivity.this.copySafeDiagnostics(errors);
    }

    @JavascriptInterface
    public String getPhotoLocationState() {
      if (!isCurrentDocumentHost()) return "{}";
      return photoLocationManager == null
          ? "{\"schemaVersion\":1,\"status\":\"error\",\"message\":\"Пошук за фото недоступний.\",\"photos\":[],\"candidate\":null,\"evidence\":[],\"ocrQueries\":[]}"
          : photoLocationManager.stateJson();
    }

    @JavascriptInterface
    public boolean pickPhotoLocationImage() {
      if (!isCurrentDocumentHost()) return false;
      return photoLocationManager != null && photoLocationManager.pickPhotoLocationImage();
    }

    @JavascriptInterface
    public boolean removePhotoLocationImage(int index) {
      if (!isCurrentDocumentHost()) return false;
      return photoLocationManager != null && photoLocationManager.removePhotoLocationImage(index);
    }

    @JavascriptInterface
    public boolean clearPhotoLocationImages() {
      if (!isCurrentDocumentHost()) return false;
      return photoLocationManager != null && photoLocationManager.clearPhotoLocationImages();
    }

    @JavascriptInterface
    public boolean locateByPhotos(String locale) {
      if (!isCurrentDocumentHost()) return false;
      return photoLocationManager != null && photoLocationManager.locateByPhotos(locale);
    }

    @JavascriptInterface
    public boolean locateByPhotoText(String text) {
      if (!isCurrentDocumentHost()) return false;
      return photoLocationManager != null && photoLocationManager.locateByPhotoText(text);
    }

    @JavascriptInterface
    public String getDriverChatState() {
      if (!isCurrentDocumentHost()) return "{}";
      if (driverChatManager == null) {
        return "{\"schemaVersion\":1,\"status\":\"signed_out\",\"canSend\":false,"
            + "\"lastUpdatedAtMs\":null,\"message\":\"Чат недоступний.\",\"messages\":[]}";
      }
      return driverChatManager.stateJson();
    }

    @JavascriptInterface
    public void refreshDriverChat() {
      if (!isCurrentDocumentHost()) return;
      if (driverChatManager != null) driverChatManager.refresh();
    }

    @JavascriptInterface
    public boolean sendDriverChatMessage(String text) {
      if (!isCurrentDocumentHost()) return false;
      return driverChatManager != null && driverChatManager.send(text);
    }

    @JavascriptInterface
    public void clearDriverChatCache() {
      if (!isCurrentDocumentHost()) return;
      if (driverChatManager != null) driverChatManager.clearCache();
    }

    @JavascriptInterface
    public String getOfflineMapState() {
      if (!isCurrentDocumentHost()) return "{}";
      return offlineMapManager != null
          ? offlineMapManager.stateJson()
          : "{\"schemaVersion\":1,\"busy\":false,\"regions\":{}}";
    }

    @JavascriptInterface
    public String getMapPackState() {
      if (!isCurrentDocumentHost()) return "{}";
      return getOfflineMapState();
    }

    @JavascriptInterface
    public boolean installOfflineMap(String regionId) {
      if (!isCurrentDocumentHost()) return false;
      // Installing needs navigator access; otherwise the user is sent to sign in and false is
      // returned without downloading.
      if (navigatorAuthManager != null && navigatorAuthManager.canUseNavigator()) {
        return offlineMapManager != null && offlineMapManager.install(regionId);
      }
      runOnUiThread(() -> requireNavigatorAccess("Спочатку увійдіть через Telegram, щоб завантажити карту."));
      return false;
    }

    @JavascriptInterface
    public boolean downloadMapPack(String regionId) {
      if (!isCurrentDocumentHost()) return false;
      return installOfflineMap(regionId);
    }

    @JavascriptInterface
    public boolean deleteOfflineMap(String regionId) {
      if (!isCurrentDocumentHost()) return false;
      // The id is normalized before the compare so a differently formatted id still matches the
      // loaded region.
      String id = normalizeIdentifier(regionId);
      // Deletion of a loaded region is allowed only when navigation is active or the id is the
      // loaded region; the manager decides what that flag permits.
      boolean allowLoadedDelete = navigationActive || id.equals(loadedMapRegionId);
      return offlineMapManager != null && offlineMapManager.delete(id, allowLoadedDelete);
    }

    @JavascriptInterface
    public boolean deleteMapPack(String regionId) {
      if (!isCurrentDocumentHost()) return false;
      return deleteOfflineMap(regionId);
    }

  }

}
