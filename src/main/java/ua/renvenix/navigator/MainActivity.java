/*
 * Hosts a web app from bundled assets in a WebView and links it to native location,
 * text-to-speech, permissions, offline maps and a foreground navigation service. Native callbacks
 * and service broadcasts update cached fields and push JSON into the page through window.onNative*
 * hooks once webAppReady is set; the page calls back through AndroidBridge, whose methods run off
 * the UI thread. The active trip id and generation scope broadcasts and trip transactions, which
 * nativeNavigationTransactionLock serializes. Callbacks check a WebView generation so a replaced
 * view is ignored, and cached state is replayed after onPageFinished and the page's
 * javascriptReady call.
 */
package ua.renvenix.navigator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the LocationListener passed to requestLocationUpdates for both the GPS
 * and network providers, so the single removeUpdates(this) in stopLocationUpdates detaches both
 * registrations at once.
 */
public final class MainActivity extends Activity implements LocationListener {
  /**
   * Virtual HTTPS origin for the page. Network loads are blocked in createWebView, so every
   * resource under this origin is answered by openBundledAsset from installed offline maps or APK
   * assets, and navigation to URLs outside its /assets/ path is refused.
   */
  private static final String APP_ORIGIN = "https://appassets.androidplatform.net";
  private static final String APP_ASSET_PREFIX = APP_ORIGIN + "/assets/";
  private static final String APP_URL = APP_ASSET_PREFIX + "index.html";
  /**
   * Request codes that route results in onRequestPermissionsResult; photoLocationManager is
   * offered each result first, so its own codes must not collide with these two.
   */
  private static final int LOCATION_PERMISSION_REQUEST = 4101;
  private static final int NOTIFICATION_PERMISSION_REQUEST = 4102;
  /**
   * Age margin used by chooseBestPendingLocation: one reading must be more than 10 s newer to win
   * on age alone. For example a GPS reading 3 s old against a network reading 15 s old gives 3 +
   * 10 < 15, so GPS wins; at 8 s against 15 s neither wins on age and accuracy decides.
   */
  private static final long LOCATION_FRESHNESS_MARGIN_MS = 10000L;
  /**
   * Upper slack for capturedAtMs in validateTrustedLocationPayload: 86,400,000 ms is 24 hours, so
   * a capture time up to one day past the device's current wall clock is still accepted.
   */
  private static final long MAX_FUTURE_TIMESTAMP_MS = 86400000L;
  private static final long MAX_LAST_KNOWN_AGE_MS = 120000L;
  /**
   * Size cap for stored location payloads, measured in UTF-8 bytes rather than chars; 16,384 bytes
   * is 16 KiB, and longer payloads are rejected before any JSON parsing.
   */
  private static final int MAX_LOCATION_PAYLOAD_BYTES = 16384;
  /**
   * Lower bound for capturedAtMs in validateTrustedLocationPayload; values below it are rejected,
   * which also rejects the -1 default read when the field is absent.
   */
  private static final long MIN_LOCATION_TIMESTAMP_MS = 1577836800000L;
  /**
   * Together with RECENT_PRECISE_GPS_AGE_MS this defines isRecentPreciseGps: a gps-provider
   * reading with accuracy of at most 75 m and an age of at most 30 s. Such a reading wins
   * chooseBestPendingLocation outright and causes network readings to be dropped in
   * rememberPendingLocation.
   */
  private static final float PRECISE_GPS_ACCURACY_METERS = 75.0F;
  private static final long RECENT_PRECISE_GPS_AGE_MS = 30000L;
  private static final String PREFERENCES_NAME = "renvenix_navigation";
  private static final String KEY_SELECTED_REGION = "selected_region_id";
  private static final String KEY_NOTIFICATION_PERMISSION_REQUEST_COUNT =
      "notification_permission_request_count";
  private static final String KEY_LOCATION_PERMISSION_REQUEST_COUNT =
      "location_permission_request_count";
  private static final String KEY_NOTIFICATION_PERMISSION_WAS_GRANTED =
      "notification_permission_was_granted";
  private static final String KEY_LOCATION_PERMISSION_WAS_GRANTED =
      "location_permission_was_granted";
  private static final String KEY_PERMISSION_HISTORY_MIGRATED =
      "permission_grant_history_migrated_v1";
  private static final String KEY_TRUSTED_LOCATION_PREFIX = "trusted_location_";
  /**
   * Cap on queued external route requests; enqueueExternalRouteRequest evicts the oldest entries
   * to stay under it, so a fifth distinct request pushes out the first.
   */
  private static final int MAX_PENDING_EXTERNAL_ROUTE_REQUESTS = 4;
  private static final String RENVENIX_OFFICE_DESTINATION =
      "46.400000, 30.700000";
  /**
   * Shortcut actions delivered through ShortcutTrampolineActivity; handleIncomingIntent compares
   * incoming actions against the same string values.
   */
  static final String ACTION_SHORTCUT_CONTINUE_ROUTE =
      "ua.renvenix.navigator.shortcut.CONTINUE_ROUTE";
  static final String ACTION_SHORTCUT_NEW_ROUTE =
      "ua.renvenix.navigator.shortcut.NEW_ROUTE";
  static final String ACTION_SHORTCUT_RENVENIX_OFFICE =
      "ua.renvenix.navigator.shortcut.RENVENIX_OFFICE";
  private static final String SHORTCUT_CONTINUE_ROUTE_ID = "continue_route";
  private static final String VOICE_TEST_PHRASE =
      "\u041f\u0435\u0440\u0435\u0432\u0456\u0440\u043a\u0430 \u0433\u043e\u043b\u043e\u0441\u0443 RENVENIX. \u042f\u043a\u0449\u043e \u0432\u0438 \u0446\u0435 \u0447\u0443\u0454\u0442\u0435, \u0433\u043e\u043b\u043e\u0441 \u043f\u0440\u0430\u0446\u044e\u0454.";
  /**
   * Prefix of utterance ids for voice tests; voiceTestGeneration parses the number after it, and
   * navigation utterances use a different prefix, so their progress events are ignored by the test
   * listener.
   */
  private static final String VOICE_TEST_UTTERANCE_PREFIX = "renvenix-voice-test-";
  /**
   * Region ids accepted by isSupportedRegion. isCoordinateInsideRegion has a bounding box for each
   * of these two ids and rejects any other, and stored locations are kept under one preference key
   * per id.
   */
  private static final Set<String> SUPPORTED_REGIONS =
      new HashSet<>(Arrays.asList(new String[] {"odesa_city", "odesa_oblast"}));
  /**
   * Current WebView, or null after a renderer recovery was refused or failed. It is replaced on
   * renderer exit or explicit relaunch, so code that captures it across an asynchronous callback
   * re-checks it through isCurrentWebView.
   */
  private WebView webView;
  /**
   * Web geolocation prompt held while the runtime permission dialog or a settings screen is open.
   * Whoever resolves it invokes it once and clears both fields: onRequestPermissionsResult,
   * onResume after returning from settings, or denyPendingGeolocation.
   */
  private GeolocationPermissions.Callback pendingGeoCallback;
  private String pendingGeoOrigin;
  /**
   * Last GPS status string passed to sendGpsStatus; cleared on logout.
   */
  private String pendingGpsStatus;
  private boolean pendingGpsLocationIsLastKnown;
  /**
   * Navigation speech waiting for the TTS engine to become ready, with its voice generation; -1
   * means nothing is waiting. configureOfflineVoice speaks it once a voice is selected or drops it
   * if the engine cannot be made ready, and stopNavigationVoice clears it when its generation is
   * cancelled.
   */
  private String pendingTtsText;
  private long pendingTtsGeneration = -1L;
  /**
   * Setup step, "location" or "notifications", whose settings screen was opened; onResume reads
   * and clears it to finish that step with the permission state found on return.
   */
  private String pendingPermissionSettingsStep = null;
  /**
   * Latest payloads for the page, cached so markJavascriptReady can replay them to a page that
   * became ready after they were produced. The volatile ones are read by AndroidBridge methods off
   * the UI thread or written from manager callbacks that may run elsewhere.
   */
  private String pendingUpdateStatusJson;
  /**
   * Flags consumed once by dispatchPendingNavigationPolicyStop; they stay set while the page is
   * not ready, so the matching page hook still fires later.
   */
  private boolean pendingNavigationContinuationStatic;
  private boolean pendingNavigationPolicyStop;
  private String pendingAuthStatusJson;
  private volatile String pendingChatStatusJson;
  private volatile String pendingPhotoLocationStateJson;
  private volatile String pendingNavigationPermissionStateJson;
  private volatile String pendingOfflineMapStatusJson;
  /**
   * TTS state. ttsInitializing covers the gap between the constructor and its init callback,
   * ttsReady is true only when a voice was selected and the readiness tracker reports
   * offlineReady, ttsDestroyed is set in onDestroy so late callbacks do nothing, and
   * ttsEngineAdvertised records whether any TTS service was found by the package query.
   */
  private TextToSpeech textToSpeech;
  private boolean ttsReady;
  private boolean ttsInitializing;
  private boolean ttsDestroyed;
  private boolean ttsEngineAdvertised;
  /**
   * Latest accepted readings, one per slot: gps-provider readings in pendingGpsLocation and every
   * other provider in pendingApproximateLocation. Each is an owned copy, replaced only when
   * shouldReplacePendingLocation prefers the newcomer, with a flag saying whether it came from
   * getLastKnownLocation.
   */
  private Location pendingGpsLocation;
  private Location pendingApproximateLocation;
  private boolean pendingApproximateLocationIsLastKnown;
  private LocationManager locationManager;
  /**
   * Device boot count read once in onCreate, or null when the setting is absent or negative; it is
   * added to location payloads and observation ids so elapsed-realtime values from different boots
   * can be told apart.
   */
  private Integer androidBootCount;
  /**
   * Guards against registering the same provider twice; requestLocationUpdates is called only
   * while the flag is false, and stopLocationUpdates resets both after removing the listener.
   */
  private boolean gpsUpdatesRegistered = false;
  private boolean networkUpdatesRegistered = false;
  /**
   * Page readiness. webPageReady is set when index.html finishes loading, webAppReady only after
   * markJavascriptReady ran on such a page, and both are reset on every page start.
   * webPageGeneration increments per page start and scopes voice generations and route dispatch
   * callbacks; javascriptReadyRequested remembers a ready call that arrived before the page
   * finished loading.
   */
  private boolean webAppReady;
  private boolean webPageReady;
  private volatile long webPageGeneration;
  private boolean javascriptReadyRequested;
  private SharedPreferences navigationPreferences;
  private AppUpdateManager appUpdateManager;
  private NavigatorAuthManager navigatorAuthManager;
  private DriverChatManager driverChatManager;
  private PhotoLocationManager photoLocationManager;
  private OfflineMapManager offlineMapManager;
  /**
   * Region and revision the page reported as loaded, checked against offlineMapManager; cleared
   * when index.html starts loading. startNavigationV2 pins exactly this pair, and the diagnostics
   * report includes it.
   */
  private volatile String loadedMapRegionId;
  private volatile String loadedMapRevision;
  private final NavigationVoiceGate navigationVoiceGate =
      new NavigationVoiceGate();
  private final OfflineVoiceReadiness offlineVoiceReadiness =
      new OfflineVoiceReadiness();
  private final WebViewGenerationGate webViewGenerationGate =
      new WebViewGenerationGate();
  private final WebViewRecoveryPolicy webViewRecoveryPolicy =
      new WebViewRecoveryPolicy();
  /**
   * Lock shared by trip start, resume and finish transactions, the installer launch reservation,
   * voice session opening and host retirement in onDestroy; the session mutation gate is
   * constructed with the same lock.
   */
  private final Object nativeNavigationTransactionLock = new Object();
  private final NavigationSessionMutationGate navigationSessionMutationGate =
      new NavigationSessionMutationGate(nativeNavigationTransactionLock);
  private final NavigationUiTransactionGate navigationUiTransactionGate =
      new NavigationUiTransactionGate();
  /**
   * Incremented on every cancellation so an in-flight getCurrentLocation callback or its timeout
   * can tell it belongs to an older request and do nothing.
   */
  private long currentLocationRequestGeneration = 0;
  private CancellationSignal currentLocationCancellationSignal;
  /**
   * Main-looper handler used for the getCurrentLocation timeout, so the timeout runs on the same
   * thread that reads and writes the request fields.
   */
  private final Handler locationHandler = new Handler(Looper.getMainLooper());
  private boolean activityResumed;
  /**
   * Elapsed-realtime time of the last onPause, or -1 when not paused; onResume turns it into the
   * paused duration passed to the page and resets it.
   */
  private long pausedAtElapsedRealtimeMs = -1L;
  /**
   * FIFO of route requests from shortcuts and external intents awaiting page acknowledgement. Only
   * the head is offered at a time; externalRouteDispatchInFlight with its page generation marks an
   * outstanding offer, and a page start clears both so the new page is offered the head again.
   */
  private final ArrayDeque<JSONObject> pendingExternalRouteRequests =
      new ArrayDeque<>();
  private boolean externalRouteDispatchInFlight;
  private long externalRouteDispatchGeneration = -1L;
  /**
   * Active trip state. navigationActive and the trip id and generation are set together in
   * beginNativeNavigation and cleared together on end, suspension or logout; both id and
   * generation must match a broadcast's extras for it to be acted on.
   */
  private volatile boolean navigationActive = false;
  private String activeNavigationDestination = null;
  private volatile String activeNavigationReceiptJson;
  private volatile String activeNavigationTripId = null;
  /**
   * True only after the service sent READY for the current trip; while it is true and the service
   * session exists, the activity keeps no location listeners of its own.
   */
  private boolean backgroundNavigationServiceReady;
  private boolean backgroundNavigationReceiverRegistered;
  /**
   * Set when onPause called webView.onPause(), so only a WebView this class paused is resumed
   * again.
   */
  private boolean webViewExplicitlyPaused;
  private volatile long activeNavigationTripGeneration = -1L;
  /**
   * In-flight flags for system permission dialogs; they block a second request and make
   * continueNavigationPermissionSetup wait until onRequestPermissionsResult clears them.
   */
  private boolean locationPermissionRequestInFlight = false;
  private boolean notificationPermissionRequestInFlight = false;
  /**
   * Progress of the navigation setup flow, which asks for fine location first and notifications
   * second; see continueNavigationPermissionSetup.
   */
  private boolean navigationSetupLocationStepComplete = false;
  private boolean navigationSetupNotificationStepComplete = false;
  private boolean navigationPermissionSetupInProgress = false;
  /**
   * Set under nativeNavigationTransactionLock while the update installer is being launched;
   * startNavigationV2 refuses to start a trip while it is set, and
   * releaseInstallerLaunchReservation clears it.
   */
  private boolean installerLaunchReserved;
  /**
   * Receives location, status, readiness and heartbeat broadcasts from the navigation service.
   * Every branch requires the broadcast's trip id and generation to match the active trip, so
   * messages from an ended or superseded trip are ignored.
   */
  private final BroadcastReceiver backgroundNavigationReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null || intent.getAction() == null) {
        return;
      }
      String action = intent.getAction();
      // READY: if navigation is still active and access still allows location, the service takes
      // over location delivery; otherwise the service session is stopped at once.
      if ("ua.renvenix.navigator.navigation.READY".equals(action)) {
        if (!matchesActiveNavigationScope(intent)) {
          return;
        }
        if (navigationActive && hasNavigatorAccessForLocation()) {
          // The service now delivers locations; drop the activity's own listeners.
          backgroundNavigationServiceReady = true;
          stopLocationUpdates();
          sendNavigationPermissionState();
          // While the activity is in the background the page must keep running to handle locations
          // the service now delivers, so a WebView paused by onPause is resumed and the page is
          // told its location stays alive.
          if (!activityResumed && webView != null && webAppReady) {
            if (webViewExplicitlyPaused) {
              webView.onResume();
              webViewExplicitlyPaused = false;
            }
            webView.evaluateJavascript(
                "window.onNativePause && window.onNativePause(true);",
                null
            );
          }
          return;
        }
        NavigationForegroundService.stopActiveRoute(MainActivity.this);
        backgroundNavigationServiceReady = false;
        sendNavigationPermissionState();
        return;
      }
      if ("ua.renvenix.navigator.navigation.LOCATION".equals(action)) {
        if (matchesActiveNavigationScope(intent)
            && navigationActive
            && hasNavigatorAccessForLocation()) {
          Location location;
          // On API 33 and later the typed getParcelableExtra is used; older releases only have the
          // untyped form.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            location = intent.getParcelableExtra("location", Location.class);
          } else {
            location = intent.getParcelableExtra("location");
          }
          boolean isLastKnown = intent.getBooleanExtra("is_last_known", false);
          if (location != null) {
            emitLocation(location, isLastKnown);
          }
        }
        return;
      }
      if ("ua.renvenix.navigator.navigation.STATUS".equals(action)) {
        if (!matchesActiveNavigationScope(intent)) {
          return;
        }
        String status = intent.getStringExtra("status");
        // These two statuses mean the service is not delivering locations, so the ready flag is
        // cleared; after a service-unavailable report the activity falls back to its own listeners
        // if it is in the foreground.
        if (navigationActive && status != null && !status.trim().isEmpty()) {
          if ("permission-denied".equals(status)
              || "foreground-service-unavailable".equals(status)) {
            backgroundNavigationServiceReady = false;
          }
          sendGpsStatus(status);
          if ("foreground-service-unavailable".equals(status) && activityResumed) {
            startLocationUpdates();
          }
          sendNavigationPermissionState();
        }
        return;
      }
      // Heartbeats are forwarded only while the activity is not resumed, carrying the service's
      // elapsed realtime, or the current one when the extra is missing.
      if ("ua.renvenix.navigator.navigation.HEARTBEAT".equals(action)
          && matchesActiveNavigationScope(intent)
          && navigationActive
          && !activityResumed
          && webView != null
          && webAppReady) {
        long elapsedRealtimeMs =
            intent.getLongExtra("elapsed_realtime_ms", SystemClock.elapsedRealtime());
        webView.evaluateJavascript(
            "window.onNativeNavigationHeartbeat && window.onNativeNavigationHeartbeat("
                + elapsedRealtimeMs + ");",
            null
        );
      }
    }
  };
  /**
   * Freshness limit of 120 s applied to last-known and pending readings before they are stored or
   * replayed.
   */
  private static final int MAX_LOCATION_AGE_MS = 120000;
  /**
   * Minimum update intervals while a trip is active: 1 s for GPS and 2 s for network; without a
   * trip startLocationUpdates uses 1.5 s and 5 s. A minimum distance of 0 m lets every interval
   * deliver.
   */
  private static final long ACTIVE_GPS_MIN_TIME_MS = 1000;
  private static final long ACTIVE_NETWORK_MIN_TIME_MS = 2000;
  private static final float ACTIVE_MIN_DISTANCE_M = 0f;
  /**
   * Timeout for the one-shot getCurrentLocation request in requestFreshLocation; when it fires for
   * the still-current request, that request is cancelled and the generation advanced.
   */
  private static final long CURRENT_LOCATION_TIMEOUT_MS = 14000;
  /**
   * Same preference key string as the location request counter literal used elsewhere in this
   * class.
   */
  private static final String PREF_LOCATION_REQUEST_COUNT = "location_permission_request_count";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    configureWindow();
    // The service receiver is registered first in setup, before the page can start any trip, so
    // READY and LOCATION broadcasts for a new trip are not missed.
    registerBackgroundNavigationReceiver();
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    androidBootCount = readAndroidBootCount();
    // Preferences must exist before reconcileRuntimePermissionHistory and the permission snapshot,
    // which both read request counters from them.
    navigationPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    reconcileRuntimePermissionHistory();
    pendingNavigationPermissionStateJson = navigationPermissionStateJson();
    offlineMapManager = new OfflineMapManager(this, this::sendOfflineMapState);
    pendingOfflineMapStatusJson = offlineMapManager.stateJson();
    // If the auth manager cannot be built, the chat manager is skipped too and the page gets an
    // error auth state; later code treats a null navigatorAuthManager as having no navigator
    // access.
    try {
      navigatorAuthManager = new NavigatorAuthManager(this, this::sendAuthState);
      pendingAuthStatusJson = navigatorAuthManager.stateJson();
      driverChatManager = new DriverChatManager(this, navigatorAuthManager, this::sendChatState);
      pendingChatStatusJson = driverChatManager.stateJson();
    } catch (Exception ignored) {
      pendingAuthStatusJson = authErrorState(
          "Не вдалося відкрити вхід. Перевстановіть застосунок."
      ).toString();
    }
    // PhotoLocationManager is built even when navigatorAuthManager is null, and receives that
    // null.
    photoLocationManager = new PhotoLocationManager(
        this,
        navigatorAuthManager,
        this::sendPhotoLocationState
    );
    pendingPhotoLocationStateJson = photoLocationManager.stateJson();
    // The WebView is created only after the managers exist, because its clients and bridge read
    // them as soon as the page starts loading; the update manager's install gate binds the trip
    // guard methods below.
    webView = createWebView();
    appUpdateManager = new AppUpdateManager(
        this,
        this::sendUpdateStatus,
        new AppUpdateInstallPolicy.Gate(
            this::hasProtectedTripState,
            this::launchInstallerWithTripGuard,
            this::releaseInstallerLaunchReservation
        )
    );
    setContentView(webView);
    // The query string is part of the loaded URL; onPageStarted and onPageFinished match on the
    // index.html prefix, so it does not affect readiness.
    webView.loadUrl(APP_URL + "?android=1&v=40");
    // The launch intent is handled once, then replaced with a plain MAIN intent so a later
    // getIntent call does not return it again.
    handleIncomingIntent(getIntent());
    consumeHandledIntent();
    // Without a continued trip, any service session left from an earlier process is stopped, and
    // the continue-route shortcut follows the same flag.
    boolean hasContinuedTrip =
        navigatorAuthManager != null && navigatorAuthManager.hasActiveTripContinuation();
    if (!hasContinuedTrip) {
      NavigationForegroundService.stopActiveRoute(this);
    }
    syncContinueRouteShortcut(hasContinuedTrip);
  }

  /**
   * Scope check for service broadcasts. The active generation must be positive, so nothing matches
   * while idle at -1, and a broadcast without the trip_generation extra reads -1 and never
   * matches. For example with active generation 3, a broadcast carrying generation 2 for the same
   * trip id is ignored.
   */
  private boolean matchesActiveNavigationScope(Intent intent) {
    return intent != null
        && activeNavigationTripId != null
        && activeNavigationTripGeneration > 0
        && activeNavigationTripId.equals(intent.getStringExtra("trip_id"))
        && activeNavigationTripGeneration
            == intent.getLongExtra("trip_generation", -1L);
  }

  /**
   * Registration requires senders to hold the internal navigation permission; on API 33 and later
   * the receiver is also registered as not exported. The flag makes repeated calls no-ops.
   */
  private void registerBackgroundNavigationReceiver() {
    if (backgroundNavigationReceiverRegistered) {
      return;
    }
    IntentFilter filter = new IntentFilter();
    filter.addAction("ua.renvenix.navigator.navigation.LOCATION");
    filter.addAction("ua.renvenix.navigator.navigation.STATUS");
    filter.addAction("ua.renvenix.navigator.navigation.HEARTBEAT");
    filter.addAction("ua.renvenix.navigator.navigation.READY");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(
          backgroundNavigationReceiver,
          filter,
          "ua.renvenix.navigator.permission.INTERNAL_NAVIGATION",
          null,
          Context.RECEIVER_NOT_EXPORTED
      );
    } else {
      registerReceiver(
          backgroundNavigationReceiver,
          filter,
          "ua.renvenix.navigator.permission.INTERNAL_NAVIGATION",
          null
      );
    }
    backgroundNavigationReceiverRegistered = true;
  }

  /**
   * Counterpart of registration; an IllegalArgumentException from the platform is swallowed and
   * the flag is cleared either way.
   */
  private void unregisterBackgroundNavigationReceiver() {
    if (!backgroundNavigationReceiverRegistered) {
      return;
    }
    try {
      unregisterReceiver(backgroundNavigationReceiver);
    } catch (IllegalArgumentException ignored) {
      // The receiver is already unregistered.
    }
    backgroundNavigationReceiverRegistered = false;
  }

  /**
   * Must run before setContentView because requestWindowFeature is only accepted before content is
   * added; onCreate calls it first. Both bars use the WebView's dark background color, and on API
   * 28 and later content extends into short-edge display cutouts.
   */
  private void configureWindow() {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setStatusBarColor(Color.rgb(6, 8, 13));
    getWindow().setNavigationBarColor(Color.rgb(6, 8, 13));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      getWindow().getAttributes().layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    );
  }

  /**
   * Starts the TTS engine at most once at a time: it returns while destroyed, ready, initializing
   * or already holding an engine, and when the readiness tracker refuses to begin. Engine presence
   * is probed by querying services for the TTS service intent, so a missing engine is reported
   * separately from a failed one. A constructor exception resets the fields so a later call can
   * retry.
   */
  private void initializeTextToSpeech() {
    if (ttsDestroyed || ttsReady || ttsInitializing || textToSpeech != null) {
      return;
    }
    if (!offlineVoiceReadiness.beginInitialization()) {
      return;
    }
    ttsInitializing = true;
    Intent ttsCatalogIntent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
    ttsEngineAdvertised = !getPackageManager()
        .queryIntentServices(ttsCatalogIntent, 0)
        .isEmpty();
    sendVoiceReadinessState();
    try {
      // Finish initialization on the main looper, after the constructor has returned.
      textToSpeech = new TextToSpeech(
          this,
          status -> new Handler(Looper.getMainLooper()).post(
              () -> finishTextToSpeechInitialization(status)
          )
      );
    } catch (RuntimeException ignored) {
      ttsInitializing = false;
      textToSpeech = null;
      offlineVoiceReadiness.onInitializationResult(ttsEngineAdvertised, false);
      sendVoiceReadinessState();
    }
  }

  /**
   * Runs on the main looper. The engine reference is read from the field rather than passed in,
   * and it is set by the time this posted task runs. On failure the engine is shut down and nulled
   * so initializeTextToSpeech can try again; on success the voice is configured.
   */
  private void finishTextToSpeechInitialization(int status) {
    if (ttsDestroyed) {
      return;
    }
    TextToSpeech speech = textToSpeech;
    ttsInitializing = false;
    if (speech == null) {
      return;
    }
    if (status != TextToSpeech.SUCCESS) {
      speech.shutdown();
      textToSpeech = null;
      ttsReady = false;
      offlineVoiceReadiness.onInitializationResult(ttsEngineAdvertised, false);
      sendVoiceReadinessState();
      return;
    }

    offlineVoiceReadiness.onInitializationResult(true, true);
    configureOfflineVoice(speech);
  }

  /**
   * Configures a Ukrainian voice and decides readiness. The locale counts as available unless
   * setLanguage reports missing data or no support; voices become candidates, and the readiness
   * tracker picks a local voice name, with an empty name meaning none. ttsReady becomes true only
   * when setVoice on that exact voice succeeds and the tracker reports offlineReady; otherwise
   * queued navigation speech is dropped, and when ready it is spoken now.
   */
  private void configureOfflineVoice(TextToSpeech speech) {
    if (ttsDestroyed || speech == null) {
      return;
    }

    boolean languageAvailable = false;
    try {
      Locale ukrainian = new Locale("uk", "UA");
      int languageResult = speech.setLanguage(ukrainian);
      // Slightly slower than the default speech rate.
      speech.setSpeechRate(0.95F);
      // The listener reports only voice-test utterances to the readiness tracker; it runs on a TTS
      // thread, so tracker updates are posted to the UI thread.
      speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
          long generation = voiceTestGeneration(utteranceId);
          if (generation <= 0) {
            return;
          }
          runOnUiThread(() -> {
            offlineVoiceReadiness.onUtteranceDone(generation);
            sendVoiceReadinessState();
          });
        }

        @Override
        public void onError(String utteranceId) {
          handleVoiceTestError(utteranceId);
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
          handleVoiceTestError(utteranceId);
        }
      });

      languageAvailable = languageResult != TextToSpeech.LANG_MISSING_DATA
          && languageResult != TextToSpeech.LANG_NOT_SUPPORTED;
    } catch (RuntimeException ignored) {
      ttsReady = false;
      offlineVoiceReadiness.onVoiceConfigurationError();
      sendVoiceReadinessState();
      return;
    }

    List<OfflineVoiceReadiness.VoiceCandidate> candidates = new ArrayList<>();
    Set<Voice> voices = null;
    try {
      voices = speech.getVoices();
      if (voices != null) {
        for (Voice voice : voices) {
          if (voice == null || voice.getLocale() == null) {
            continue;
          }
          // A voice counts as installed when it lists no features or its features lack the
          // not-installed marker; whether it needs a network connection is passed on for the
          // tracker to judge.
          OfflineVoiceReadiness.VoiceCandidate candidate =
              new OfflineVoiceReadiness.VoiceCandidate(
                  voice.getName(),
                  voice.getLocale().getLanguage(),
                  voice.getLocale().getCountry(),
                  voice.isNetworkConnectionRequired(),
                  voice.getFeatures() == null
                      || !voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)
              );
          candidates.add(candidate);
        }
      }
    } catch (RuntimeException ignored) {
      // A failed enumeration counts as no voice inventory.
      voices = null;
    }
    String localName = offlineVoiceReadiness.applyVoiceInventory(
        languageAvailable,
        voices != null,
        candidates
    );
    boolean voiceSelected = false;
    // Only the voice whose name matches exactly is tried; if none matches, voiceSelected stays
    // false and no selection result is reported to the tracker.
    if (!localName.isEmpty() && voices != null) {
      for (Voice voice : voices) {
        if (voice != null && localName.equals(voice.getName())) {
          try {
            voiceSelected = speech.setVoice(voice) == TextToSpeech.SUCCESS;
          } catch (RuntimeException ignored) {
            voiceSelected = false;
          }
          break;
        }
      }
      offlineVoiceReadiness.onVoiceSelectionResult(localName, voiceSelected);
    }

    ttsReady = voiceSelected && offlineVoiceReadiness.snapshot().offlineReady;
    if (!ttsReady) {
      pendingTtsText = null;
      pendingTtsGeneration = -1L;
      sendVoiceReadinessState();
      return;
    }

    sendVoiceReadinessState();
    // The pending text is taken and cleared before speaking, so speakNavigation starts from an
    // empty slot and stores it again only if it cannot speak at once.
    String textToSpeak = pendingTtsText;
    long generation = pendingTtsGeneration;
    pendingTtsText = null;
    pendingTtsGeneration = -1L;

    if (textToSpeak != null && !textToSpeak.trim().isEmpty()) {
      speakNavigation(textToSpeak, generation);
    }
  }

  /**
   * Shared by both onError overloads; ids without the test prefix, or with a generation of zero or
   * less, are ignored.
   */
  private void handleVoiceTestError(String utteranceId) {
    long generation = voiceTestGeneration(utteranceId);
    if (generation <= 0) {
      return;
    }
    runOnUiThread(() -> {
      offlineVoiceReadiness.onUtteranceError(generation);
      sendVoiceReadinessState();
    });
  }

  /**
   * Turns a voice test utterance id into its generation, for example "renvenix-voice-test-7" gives
   * 7. Returns -1 for other ids or an unparsable suffix; callers also reject zero and negative
   * values.
   */
  private static long voiceTestGeneration(String utteranceId) {
    if (utteranceId == null || !utteranceId.startsWith(VOICE_TEST_UTTERANCE_PREFIX)) {
      return -1;
    }
    try {
      return Long.parseLong(utteranceId.substring(VOICE_TEST_UTTERANCE_PREFIX.length()));
    } catch (NumberFormatException ignored) {
      return -1;
    }
  }

  /**
   * Builds one WebView bound to a fresh host generation: its bridge and clients capture that
   * generation and act only while it is current and the view is still the activity's webView.
   * Settings allow JavaScript and DOM storage, forbid file and content access, block network loads
   * so only intercepted responses load, disable the HTTP cache and zoom, and pin text zoom at 100
   * percent.
   */
  private WebView createWebView() {
    long hostGeneration = webViewGenerationGate.openNext();
    final WebView view = new WebView(this);
    view.setBackgroundColor(Color.rgb(6, 8, 13));

    // Remote debugging of WebView contents is turned off process-wide.
    WebView.setWebContentsDebuggingEnabled(false);

    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setGeolocationEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setBlockNetworkLoads(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setSupportZoom(false);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(false);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
    settings.setTextZoom(100);

    // The bridge instance carries the generation so calls from a document hosted by a replaced
    // WebView are refused.
    view.addJavascriptInterface(new AndroidBridge(hostGeneration), "AndroidBridge");

    // Stay inside the app and resolve only local /assets paths.
    view.setWebViewClient(new WebViewClient() {
      // A new page invalidates everything tied to the old one: the page generation advances,
      // navigation speech up to the new page's base generation is stopped, any outstanding route
      // offer is forgotten, and readiness is reset. The loaded map pair is cleared only for
      // index.html loads.
      @Override
      public void onPageStarted(WebView sourceView, String url, Bitmap favicon) {
        super.onPageStarted(sourceView, url, favicon);
        if (!isCurrentWebView(sourceView, hostGeneration)) return;
        webPageGeneration += 1L;
        stopNavigationVoice(NavigationVoiceGate.pageGenerationBase(webPageGeneration));
        externalRouteDispatchInFlight = false;
        externalRouteDispatchGeneration = -1L;
        if (url != null && url.startsWith("https://appassets.androidplatform.net/assets/index.html")) {
          loadedMapRegionId = null;
          loadedMapRevision = null;
        }
        webPageReady = false;
        webAppReady = false;
        javascriptReadyRequested = false;
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView sourceView, WebResourceRequest request) {
        // Returning true blocks the navigation. A retired view blocks everything, and the current
        // one allows only URLs under the assets path of the app origin, so links never leave the
        // app page.
        if (!isCurrentWebView(sourceView, hostGeneration)) return true;
        String url = request.getUrl().toString();
        return !url.startsWith("https://appassets.androidplatform.net/assets/");
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView sourceView,
          WebResourceRequest request) {
        // A retired view gets null here; the current one is answered by openBundledAsset, which
        // itself returns null for URLs outside the app origin.
        if (!isCurrentWebView(sourceView, hostGeneration)) return null;
        return openBundledAsset(request);
      }

      @Override
      public void onPageFinished(WebView sourceView, String url) {
        super.onPageFinished(sourceView, url);
        if (!isCurrentWebView(sourceView, hostGeneration)) return;
        // Only index.html counts as the app page; any other finished URL leaves both readiness
        // flags false. A ready call that arrived during loading is completed here.
        if (url != null && url.startsWith("https://appassets.androidplatform.net/assets/index.html")) {
          webPageReady = true;
          sourceView.evaluateJavascript(
            "document.documentElement.classList.add('android-app');", null);
          if (hasNavigatorAccessForLocation() && hasLocationPermission()) {
            startLocationForCurrentState();
          }
          if (javascriptReadyRequested) markJavascriptReady();
        } else {
          webPageReady = false;
          webAppReady = false;
        }
      }

      // Returning true reports the renderer exit as handled, so the WebView does not terminate the
      // app process; the recovery method returns true on every path.
      @Override
      public boolean onRenderProcessGone(WebView sourceView, RenderProcessGoneDetail detail) {
        return recoverWebViewAfterRendererExit(sourceView, hostGeneration);
      }
    });

    view.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onGeolocationPermissionsShowPrompt(String origin,
          GeolocationPermissions.Callback callback) {
        // Three outcomes: grant at once when access and permission exist, deny when access is
        // missing, otherwise keep the callback and ask for the runtime permission.
        if (hasNavigatorAccessForLocation() && hasLocationPermission()) {
          callback.invoke(origin, true, false);
          startLocationForCurrentState();
        } else if (!hasNavigatorAccessForLocation()) {
          callback.invoke(origin, false, false);
          sendCurrentAuthState();
        } else {
          // Hold the callback until the runtime permission result arrives.
          pendingGeoOrigin = origin;
          pendingGeoCallback = callback;
          requestLocationPermission();
        }
      }
    });
    return view;
  }

  /**
   * Both conditions are needed: the view must still be the activity's webView, and its generation
   * must still be current.
   */
  private boolean isCurrentWebView(WebView view, long hostGeneration) {
    return view != null && view == webView
      && webViewGenerationGate.isCurrent(hostGeneration);
  }

  /**
   * Callbacks from a view that is no longer current just destroy it. For the current view, speech,
   * location requests and any held geolocation prompt are cancelled and readiness reset.
   * webViewRecoveryPolicy limits recovery attempts: when it refuses, the generation is retired,
   * webView becomes null and a toast asks the user to reopen the app. Otherwise a replacement is
   * installed before the failed view is destroyed, then the app page is loaded.
   */
  private boolean recoverWebViewAfterRendererExit(WebView failedView, long hostGeneration) {
    if (!isCurrentWebView(failedView, hostGeneration)) {
      destroyRetiredWebView(failedView);
      return true;
    }

    stopNavigationVoice(navigationVoiceGate.currentGeneration());
    cancelCurrentLocationRequest();
    denyPendingGeolocation();
    webPageReady = false;
    webAppReady = false;
    javascriptReadyRequested = false;
    externalRouteDispatchInFlight = false;
    externalRouteDispatchGeneration = -1L;

    long nowMs = SystemClock.elapsedRealtime();
    if (!webViewRecoveryPolicy.tryAcquire(nowMs)) {
      webViewGenerationGate.retire(hostGeneration);
      webView = null;
      destroyRetiredWebView(failedView);
      Toast.makeText(this, "Екран навігації аварійно зупинено. Відкрийте "
        + "застосунок ще раз.", Toast.LENGTH_LONG).show();
      return true;
    }

    WebView replacementView;
    try {
      replacementView = createWebView();
    } catch (RuntimeException ignored) {
      webView = null;
      destroyRetiredWebView(failedView);
      Toast.makeText(this, "Не вдалося відновити екран навігації. Відкрийте "
        + "застосунок ще раз.", Toast.LENGTH_LONG).show();
      return true;
    }

    webView = replacementView;
    setContentView(replacementView);
    destroyRetiredWebView(failedView);
    replacementView.loadUrl("https://appassets.androidplatform.net/assets/index.html?android=1&v=40");
    return true;
  }

  /**
   * Rebuilds the WebView for a relaunch intent only when WebViewExplicitRelaunchPolicy approves,
   * judging from whether a view exists, the action, the launcher category and the package name.
   * Success also resets the recovery budget and clears the explicit-pause flag, since the new view
   * was never paused.
   */
  private boolean recreateWebViewAfterExplicitRelaunch(Intent intent) {
    boolean launcherIntent = intent != null
      && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    if (!WebViewExplicitRelaunchPolicy.shouldRecreate(
      webView == null, intent == null ? null : intent.getAction(),
      launcherIntent, "ua.renvenix.navigator")) {
      return false;
    }

    WebView replacementView;
    try {
      replacementView = createWebView();
    } catch (RuntimeException ignored) {
      Toast.makeText(this, "Не вдалося відкрити екран навігації. Спробуйте ще раз.",
        Toast.LENGTH_LONG).show();
      return false;
    }

    webViewRecoveryPolicy.resetForExplicitRelaunch();
    webView = replacementView;
    webViewExplicitlyPaused = false;
    setContentView(replacementView);
    replacementView.loadUrl("https://appassets.androidplatform.net/assets/index.html?android=1&v=40");
    return true;
  }

  /**
   * Removes the bridge before destroying, so the retired document cannot reach native methods
   * during teardown.
   */
  private void destroyRetiredWebView(WebView retiredView) {
    if (retiredView == null) return;
    try {
      retiredView.removeJavascriptInterface("AndroidBridge");
      retiredView.stopLoading();
      retiredView.destroy();
    } catch (RuntimeException ignored) {
      // Teardown is best-effort.
    }
  }

  /** Serves installed offline maps, then APK assets from the app-owned HTTPS origin. */
  private WebResourceResponse openBundledAsset(WebResourceRequest request) {
    Uri uri = request.getUrl();
    OfflineMapManager mapManager = offlineMapManager;
    if (mapManager != null) {
      WebResourceResponse mapResponse = mapManager.openInstalledMap(uri);
      if (mapResponse != null) return mapResponse;
    }

    if (!"https".equalsIgnoreCase(uri.getScheme())
        || !"appassets.androidplatform.net".equalsIgnoreCase(uri.getHost())) return null;
    String path = uri.getPath();
    if (path == null || !path.startsWith("/assets/")) return null;

    // The encoded path is decoded once after the prefix is stripped, so the checks see decoded
    // text: for example /assets/..%2Fx decodes to ../x, which contains .. and gets 403. Empty
    // paths, leading slashes, backslashes and NUL characters are refused the same way.
    String assetPath = Uri.decode(uri.getEncodedPath().substring("/assets/".length()));
    if (assetPath.isEmpty() || assetPath.startsWith("/") || assetPath.contains("..")
      || assetPath.contains("\\") || assetPath.indexOf(0) >= 0) {
      return bundledError(403, "Forbidden");
    }
    // Each asset is opened in streaming mode and marked no-store; an IOException means the asset
    // does not exist and becomes a 404.
    try {
      return new WebResourceResponse(mimeTypeFor(assetPath), encodingFor(assetPath),
        200, "OK", Collections.singletonMap("Cache-Control", "no-store"),
        getAssets().open(assetPath, AssetManager.ACCESS_STREAMING));
    } catch (IOException missingAsset) {
      return bundledError(404, "Not Found");
    }
  }

  /**
   * Plain-text error response whose body is the reason phrase, also marked no-store.
   */
  private static WebResourceResponse bundledError(int statusCode, String reason) {
    return new WebResourceResponse("text/plain", StandardCharsets.UTF_8.name(),
      statusCode, reason, Collections.singletonMap("Cache-Control", "no-store"),
      new ByteArrayInputStream(reason.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Binary pack files get a null encoding; every other asset is declared UTF-8.
   */
  private static String encodingFor(String assetPath) {
    String path = assetPath.toLowerCase(Locale.ROOT);
    return path.endsWith(".vnp") || path.endsWith(".bin")
      ? null : StandardCharsets.UTF_8.name();
  }

  /**
   * Content type by extension, compared case-insensitively; unknown extensions fall back to
   * text/plain.
   */
  private static String mimeTypeFor(String assetPath) {
    String path = assetPath.toLowerCase(Locale.ROOT);
    if (path.endsWith(".html")) return "text/html";
    if (path.endsWith(".js")) return "text/javascript";
    if (path.endsWith(".css")) return "text/css";
    if (path.endsWith(".svg")) return "image/svg+xml";
    if (path.endsWith(".json")) return "application/json";
    if (path.endsWith(".webmanifest")) return "application/manifest+json";
    // Binary packs are served as opaque bytes.
    if (path.endsWith(".vnp") || path.endsWith(".bin")) {
      return "application/octet-stream";
    }
    return "text/plain";
  }

  /**
   * Either fine or coarse grant counts, so approximate-only users still get network readings; GPS
   * registration additionally needs hasFineLocationPermission.
   */
  private boolean hasLocationPermission() {
    return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED ||
       checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  private boolean hasFineLocationPermission() {
    return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
      == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Stored counter clamped to at least 0; 0 when preferences are not yet loaded.
   */
  private int permissionRequestCount(String key) {
    if (navigationPreferences == null) return 0;
    return Math.max(0, navigationPreferences.getInt(key, 0));
  }

  /**
   * Increments the counter and stops at Integer.MAX_VALUE instead of wrapping to a negative value.
   */
  private void recordPermissionRequest(String key) {
    if (navigationPreferences == null) return;
    int count = permissionRequestCount(key);
    navigationPreferences.edit()
      .putInt(key, count != Integer.MAX_VALUE ? count + 1 : count).apply();
  }

  /**
   * Brings the stored grant flags and request counters in line with the live permission state, for
   * example after the user changed permissions in system settings. NavigationPermissionPolicy
   * decides each new counter from the stored and live grant. Notification values are only tracked
   * on API 33 and later, and the editor is committed synchronously only when something changed.
   */
  private void reconcileRuntimePermissionHistory() {
    if (navigationPreferences == null) return;

    boolean liveLocationGranted = hasLocationPermission();
    boolean liveNotificationRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    boolean liveNotificationGranted = !liveNotificationRequired
      || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED;
    boolean migrationComplete =
      navigationPreferences.getBoolean("permission_grant_history_migrated_v1", false);
    boolean privateLocationGranted =
      navigationPreferences.getBoolean("location_permission_was_granted", false);
    boolean privateNotificationGranted =
      navigationPreferences.getBoolean("notification_permission_was_granted", false);
    int locationRequests = permissionRequestCount("location_permission_request_count");
    int notificationRequests = permissionRequestCount("notification_permission_request_count");

    // Before the history marker is written, a missing grant resets its request count.
    int nextLocationRequests = NavigationPermissionPolicy.reconciledRequestCount(
      privateLocationGranted, liveLocationGranted, locationRequests);
    int nextNotificationRequests = NavigationPermissionPolicy.reconciledRequestCount(
      privateNotificationGranted, liveNotificationGranted, notificationRequests);
    if (!migrationComplete && !liveLocationGranted) nextLocationRequests = 0;
    if (!migrationComplete && liveNotificationRequired && !liveNotificationGranted) {
      nextNotificationRequests = 0;
    }

    SharedPreferences.Editor editor = navigationPreferences.edit();
    boolean changed = false;
    if (!migrationComplete) {
      editor.putBoolean("permission_grant_history_migrated_v1", true);
      changed = true;
    }
    if (privateLocationGranted != liveLocationGranted) {
      editor.putBoolean("location_permission_was_granted", liveLocationGranted);
      changed = true;
    }
    if (liveNotificationRequired
        && privateNotificationGranted != liveNotificationGranted) {
      editor.putBoolean("notification_permission_was_granted", liveNotificationGranted);
      changed = true;
    }
    if (nextLocationRequests != locationRequests) {
      editor.putInt("location_permission_request_count", nextLocationRequests);
      changed = true;
    }
    if (liveNotificationRequired
        && nextNotificationRequests != notificationRequests) {
      editor.putInt("notification_permission_request_count", nextNotificationRequests);
      changed = true;
    }
    if (changed) editor.commit();
  }

  /**
   * Delegates to NavigationPermissionPolicy with the fine and coarse grants, the stored request
   * count and whether the system would show a rationale for either permission.
   */
  private String currentLocationPermissionState() {
    boolean rationaleShown = shouldShowRequestPermissionRationale(
      Manifest.permission.ACCESS_FINE_LOCATION) ||
      shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
    return NavigationPermissionPolicy.locationState(hasFineLocationPermission(),
      checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED,
      permissionRequestCount("location_permission_request_count"), rationaleShown);
  }

  /**
   * Notifications count as enabled when the app may post and the active_navigation channel is
   * either absent or not set to importance NONE.
   */
  private boolean areNotificationsEnabled() {
    NotificationManager manager =
      (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager == null || !manager.areNotificationsEnabled()) return false;
    NotificationChannel channel = manager.getNotificationChannel("active_navigation");
    // A channel that does not exist yet does not block notifications.
    return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  /**
   * Below API 33 the runtime permission is treated as granted and the rationale as not shown; the
   * policy also receives the SDK level and the app-level enabled state.
   */
  private String currentNotificationPermissionState() {
    boolean permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
      || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED;
    boolean rationaleShown = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && shouldShowRequestPermissionRationale(
      Manifest.permission.POST_NOTIFICATIONS);
    return NavigationPermissionPolicy.notificationState(Build.VERSION.SDK_INT,
      permissionGranted, areNotificationsEnabled(),
      permissionRequestCount("notification_permission_request_count"), rationaleShown);
  }

  /**
   * Location services count as enabled only when the GPS provider is on; exceptions count as off.
   */
  private boolean areLocationServicesEnabled() {
    if (locationManager == null) return false;
    try {
      return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (IllegalArgumentException | SecurityException ignored) {
      return false;
    }
  }

  private boolean isBatteryOptimizationDisabled() {
    PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
    return power != null && power.isIgnoringBatteryOptimizations(getPackageName());
  }

  /**
   * Snapshot pushed to the page and cached for getNavigationPermissionState. locationCanAsk is
   * false exactly when the policy would send the user to settings instead of the system dialog,
   * and the notification booleans derive from the same policy string. A JSONException yields an
   * empty object.
   */
  private JSONObject buildNavigationPermissionState() {
    JSONObject state = new JSONObject();
    try {
      boolean fineGranted = hasFineLocationPermission();
      boolean coarseGranted = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
      boolean rationaleShown = shouldShowRequestPermissionRationale(
        Manifest.permission.ACCESS_FINE_LOCATION) ||
        shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
      String notificationState = currentNotificationPermissionState();
      boolean batteryUnrestricted = isBatteryOptimizationDisabled();
      state.put("schemaVersion", 1);
      state.put("isNative", true);
      state.put("location", currentLocationPermissionState());
      state.put("fineLocationGranted", fineGranted);
      state.put("coarseLocationGranted", coarseGranted);
      state.put("locationCanAsk", !NavigationPermissionPolicy.shouldOpenLocationSettings(
        fineGranted, coarseGranted, permissionRequestCount("location_permission_request_count"),
        rationaleShown));
      boolean locationServicesEnabled = areLocationServicesEnabled();
      state.put("locationServices", locationServicesEnabled ? "enabled" : "disabled");
      state.put("locationServicesEnabled", locationServicesEnabled);
      state.put("notifications", notificationState);
      state.put("notificationPermissionRequired", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
      state.put("notificationPermissionGranted", "granted".equals(notificationState));
      state.put("notificationCanAsk", "denied_can_ask".equals(notificationState));
      state.put("battery", batteryUnrestricted ? "unrestricted" : "optimized");
      state.put("batteryOptimizationIgnored", batteryUnrestricted);
      state.put("routeServiceActive",
        NavigationForegroundService.hasActiveRouteSession(this));
      return state;
    } catch (JSONException ignored) {
      return new JSONObject();
    }
  }

  private String navigationPermissionStateJson() {
    return buildNavigationPermissionState().toString();
  }

  /**
   * Always runs on the main thread, reposting itself if needed. The cached JSON is refreshed even
   * when the page is not ready, so the bridge getter returns current values.
   */
  private void sendNavigationPermissionState() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      runOnUiThread(this::sendNavigationPermissionState);
      return;
    }
    pendingNavigationPermissionStateJson = navigationPermissionStateJson();
    WebView targetView = webView;
    if (targetView != null && webAppReady) {
      targetView.evaluateJavascript(
        "window.onNativePermissionState && window.onNativePermissionState("
        + pendingNavigationPermissionStateJson + ");", null);
    }
  }

  /**
   * Entry point of the setup flow. Without navigator access it stops and reports the auth state.
   * Otherwise each step starts as already complete when its grant is present: location requires
   * fine permission, and notifications count when granted or not required.
   */
  private void beginNavigationPermissionSetup() {
    if (!hasNavigatorAccessForLocation()) {
      navigationPermissionSetupInProgress = false;
      requireNavigatorAccess("Спочатку увійдіть через Telegram.");
      sendNavigationPermissionState();
      return;
    }
    navigationPermissionSetupInProgress = true;
    navigationSetupLocationStepComplete = hasFineLocationPermission();
    String notificationState = currentNotificationPermissionState();
    navigationSetupNotificationStepComplete = "granted".equals(notificationState)
      || "not_required".equals(notificationState);
    continueNavigationPermissionSetup();
  }

  /**
   * Advances the flow one step at a time. It returns while a system dialog is open, because
   * onRequestPermissionsResult or onResume calls back here once it closes. When both steps are
   * complete the flow ends and the page gets the final state.
   */
  private void continueNavigationPermissionSetup() {
    if (!navigationPermissionSetupInProgress) return;
    if (locationPermissionRequestInFlight || notificationPermissionRequestInFlight) return;
    if (!navigationSetupLocationStepComplete) {
      requestLocationPermission();
      return;
    }
    if (!navigationSetupNotificationStepComplete) {
      requestNavigationNotificationPermission();
      return;
    }
    navigationPermissionSetupInProgress = false;
    sendNavigationPermissionState();
  }

  /**
   * Marks location done and either continues the running flow or, outside the flow, just refreshes
   * the page state; completeNotificationSetupStep mirrors it for notifications.
   */
  private void completeLocationSetupStep() {
    navigationSetupLocationStepComplete = true;
    if (navigationPermissionSetupInProgress) {
      continueNavigationPermissionSetup();
    } else {
      sendNavigationPermissionState();
    }
  }

  /**
   * Ends the whole flow at the location step; notifications are not asked for in this run.
   */
  private void stopNavigationPermissionSetupAtLocation() {
    navigationSetupLocationStepComplete = false;
    navigationPermissionSetupInProgress = false;
    sendNavigationPermissionState();
  }

  private void completeNotificationSetupStep() {
    navigationSetupNotificationStepComplete = true;
    if (navigationPermissionSetupInProgress) {
      continueNavigationPermissionSetup();
    } else {
      sendNavigationPermissionState();
    }
  }

  /**
   * Remembers which step the settings screen serves so onResume can evaluate it on return. If no
   * settings activity exists, the step is completed at once, so the flow does not wait for a
   * return that never comes.
   */
  private void openApplicationDetailsSettings(String step) {
    pendingPermissionSettingsStep = step;
    Intent intent = new Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + getPackageName())
    );
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException ignored) {
      pendingPermissionSettingsStep = null;
      if ("location".equals(step)) completeLocationSetupStep();
      else if ("notifications".equals(step)) completeNotificationSetupStep();
    }
  }

  /**
   * Opens the app's notification settings, falling back to the app details screen for the same
   * step.
   */
  private void openNotificationSettings(String step) {
    pendingPermissionSettingsStep = step;
    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException ignored) {
      openApplicationDetailsSettings(step);
    }
  }

  /**
   * A null step means onResume does not treat the return as part of the setup flow.
   */
  private void openBatteryOptimizationSettings() {
    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException ignored) {
      openApplicationDetailsSettings(null);
    }
  }

  /**
   * Returns true only when the service already runs a session for this exact trip and has reported
   * READY; the activity then drops its own listeners. With a session but no READY yet it returns
   * false, so callers keep activity updates. Without a session a new one is started only while
   * resumed, which also returns false; while resumed, the service is asked for a fresh location in
   * both cases.
   */
  private boolean ensureBackgroundNavigationService() {
    if (!navigationActive || !hasLocationPermission()) return false;
    if (NavigationForegroundService.hasActiveRouteSession(
        this,
        activeNavigationTripId,
        activeNavigationTripGeneration
    )) {
      if (activityResumed) {
        NavigationForegroundService.requestFreshLocation(
            this,
            activeNavigationTripId,
            activeNavigationTripGeneration
        );
      }
      if (backgroundNavigationServiceReady) {
        stopLocationUpdates();
        return true;
      }
      return false;
    }
    if (!activityResumed) return false;
    if (!NavigationForegroundService.startForActiveRoute(
        this,
        activeNavigationDestination,
        activeNavigationTripId,
        activeNavigationTripGeneration
    )) return false;
    // The service is not ready yet; keep the Activity's own location updates running.
    backgroundNavigationServiceReady = false;
    NavigationForegroundService.requestFreshLocation(
        this,
        activeNavigationTripId,
        activeNavigationTripGeneration
    );
    return false;
  }

  /**
   * During a trip the service is preferred; when it is not ready and the activity is in the
   * background, no activity listeners are started. Outside a trip, or in the foreground before
   * READY, the activity registers its own.
   */
  private void startLocationForCurrentState() {
    if (navigationActive && ensureBackgroundNavigationService()) return;
    if (navigationActive && !activityResumed) return;
    startLocationUpdates();
  }

  /**
   * Notification step. Granted or not required completes it. Disabled notifications need settings:
   * outside the flow only a toast is shown, inside it a dialog offers settings or skipping. Below
   * API 33 there is nothing to request. Otherwise the system dialog is shown, behind a rationale
   * dialog when the system asks for one; declining that dialog still completes the step, so the
   * flow moves on without notifications.
   */
  private void requestNavigationNotificationPermission() {
    String state = currentNotificationPermissionState();
    if ("granted".equals(state) || "not_required".equals(state)) {
      completeNotificationSetupStep();
      return;
    }
    if (!activityResumed || notificationPermissionRequestInFlight) return;
    if ("disabled".equals(state)) {
      if (!navigationPermissionSetupInProgress) {
        Toast.makeText(
            this,
            "Сповіщення вимкнено. Увімкніть їх у налаштуваннях застосунку.",
            Toast.LENGTH_LONG
        ).show();
        sendNavigationPermissionState();
        return;
      }
      new AlertDialog.Builder(this)
          .setTitle("Сповіщення вимкнено")
          .setMessage("Увімкніть сповіщення, щоб бачити активний маршрут і швидко повертатися до навігації.")
          .setNegativeButton("Не зараз", (d, w) -> completeNotificationSetupStep())
          .setPositiveButton("Відкрити налаштування", (d, w) -> openNotificationSettings("notifications"))
          .show();
      return;
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      completeNotificationSetupStep();
      return;
    }
    if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
      new AlertDialog.Builder(this)
          .setTitle("Швидке повернення до маршруту")
          .setMessage(getString(R.string.notification_permission_reason))
          .setNegativeButton("Не зараз", (d, w) -> completeNotificationSetupStep())
          .setPositiveButton("Дозволити", (d, w) -> launchNotificationPermissionRequest())
          .show();
    } else {
      launchNotificationPermissionRequest();
    }
  }

  /**
   * Sets the in-flight flag before asking; onRequestPermissionsResult clears it. Requests are made
   * only while resumed.
   */
  private void launchNotificationPermissionRequest() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    if (notificationPermissionRequestInFlight || !activityResumed) return;
    notificationPermissionRequestInFlight = true;
    requestPermissions(
        new String[]{Manifest.permission.POST_NOTIFICATIONS},
        NOTIFICATION_PERMISSION_REQUEST
    );
  }

  /**
   * Location may be used with full navigator access, or during an active trip when the auth
   * manager still allows finishing it. A null auth manager means no access.
   */
  private boolean hasNavigatorAccessForLocation() {
    return navigatorAuthManager != null &&
        (navigatorAuthManager.canUseNavigator() ||
            (navigationActive && navigatorAuthManager.mayFinishActiveTrip()));
  }

  /**
   * Stricter than hasNavigatorAccessForLocation: only full access passes. On failure location
   * updates stop, the auth state is resent and the message is shown.
   */
  private boolean requireNavigatorAccess(String message) {
    if (navigatorAuthManager != null && navigatorAuthManager.canUseNavigator()) {
      return true;
    }
    stopLocationUpdates();
    sendCurrentAuthState();
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    return false;
  }

  /**
   * Location step. Without access the flow ends and state is resent. The policy decides from the
   * grants, the stored request count and the rationale flag whether the system dialog can still
   * appear; if not, a dialog offers the app settings. Declining either dialog denies any held
   * geolocation prompt and ends the flow.
   */
  private void requestLocationPermission() {
    if (!hasNavigatorAccessForLocation()) {
      navigationPermissionSetupInProgress = false;
      sendCurrentAuthState();
      sendNavigationPermissionState();
      return;
    }

    if (locationPermissionRequestInFlight || !activityResumed) return;

    boolean fine = hasFineLocationPermission();
    boolean coarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
    boolean rationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ||
        shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);

    // When the system dialog can no longer help, send the user to the app settings.
    boolean permanentlyDenied = NavigationPermissionPolicy.shouldOpenLocationSettings(
        fine,
        coarse,
        permissionRequestCount(PREF_LOCATION_REQUEST_COUNT),
        rationale
    );

    if (permanentlyDenied) {
      new AlertDialog.Builder(this)
          .setTitle("Увімкніть точну геопозицію")
          .setMessage("Відкрийте дозволи Trailmark та виберіть точну геопозицію.")
          .setNegativeButton("Не зараз", (d, w) -> {
            denyPendingGeolocation();
            stopNavigationPermissionSetupAtLocation();
          })
          .setPositiveButton("Відкрити налаштування", (d, w) -> openApplicationDetailsSettings("location"))
          .show();
      return;
    }
    if (rationale) {
      new AlertDialog.Builder(this)
          .setTitle("Точна геопозиція")
          .setMessage(getString(R.string.location_permission_reason))
          .setNegativeButton("Не зараз", (d, w) -> {
            denyPendingGeolocation();
            stopNavigationPermissionSetupAtLocation();
          })
          .setPositiveButton("Дозволити", (d, w) -> launchLocationPermissionRequest())
          .show();
    } else {
      launchLocationPermissionRequest();
    }
  }

  /**
   * Fine and coarse are requested together so the user can pick either precision in the system
   * dialog.
   */
  private void launchLocationPermissionRequest() {
    if (locationPermissionRequestInFlight || !activityResumed) return;
    locationPermissionRequestInFlight = true;
    requestPermissions(
        new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        },
        LOCATION_PERMISSION_REQUEST
    );
  }

  /**
   * Registers the activity's own listeners, then seeds the page. Nothing happens without access,
   * permission or a location manager, or while a ready service owns the trip. GPS is registered
   * only with fine permission, network always. Recent last-known readings of enabled providers are
   * stored as pending and the best one replayed, then the availability status is sent.
   */
  private void startLocationUpdates() {
    if (!hasNavigatorAccessForLocation() || !hasLocationPermission() || locationManager == null) {
      return;
    }
    // Registering here as well would duplicate the service's location updates. Until the service
    // reports ready, the activity keeps its own updates.
    if (navigationActive && backgroundNavigationServiceReady
        && NavigationForegroundService.hasActiveRouteSession(this)) {
      // The foreground service already owns location updates for the active route.
      return;
    }

    List<String> providers;
    try {
      providers = locationManager.getAllProviders();
    } catch (SecurityException error) {
      sendGpsStatus("permission-denied");
      return;
    } catch (IllegalArgumentException error) {
      sendGpsStatus("unavailable");
      return;
    }

    boolean hasGpsProvider = providers.contains(LocationManager.GPS_PROVIDER);
    boolean hasNetworkProvider = providers.contains(LocationManager.NETWORK_PROVIDER);
    boolean gpsEnabled = hasGpsProvider && isProviderEnabled(LocationManager.GPS_PROVIDER);
    boolean networkEnabled = hasNetworkProvider && isProviderEnabled(LocationManager.NETWORK_PROVIDER);

    // A SecurityException reports permission-denied; an IllegalArgumentException leaves the flag
    // false, so a later call retries the registration.
    if (hasGpsProvider && hasFineLocationPermission() && !gpsUpdatesRegistered) {
      try {
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            navigationActive ? ACTIVE_GPS_MIN_TIME_MS : 1500,
            ACTIVE_MIN_DISTANCE_M,
            this
        );
        gpsUpdatesRegistered = true;
      } catch (SecurityException error) {
        sendGpsStatus("permission-denied");
      } catch (IllegalArgumentException error) {
        gpsUpdatesRegistered = false;
      }
    }

    if (hasNetworkProvider && !networkUpdatesRegistered) {
      try {
        locationManager.requestLocationUpdates(
            LocationManager.NETWORK_PROVIDER,
            navigationActive ? ACTIVE_NETWORK_MIN_TIME_MS : 5000,
            ACTIVE_MIN_DISTANCE_M,
            this
        );
        networkUpdatesRegistered = true;
      } catch (SecurityException error) {
        sendGpsStatus("permission-denied");
      } catch (IllegalArgumentException error) {
        networkUpdatesRegistered = false;
      }
    }

    // Last-known readings are taken only from enabled providers, GPS only with fine permission,
    // and only when at most 120 s old.
    Location networkLocation = networkEnabled
        ? getFreshLastKnownLocation(providers, LocationManager.NETWORK_PROVIDER)
        : null;
    Location gpsLocation = gpsEnabled && hasFineLocationPermission()
        ? getFreshLastKnownLocation(providers, LocationManager.GPS_PROVIDER)
        : null;

    // Store recent last-known fixes as pending, then replay the best one.
    if (gpsLocation != null) {
      rememberPendingLocation(gpsLocation, true);
    }
    if (networkLocation != null) {
      rememberPendingLocation(networkLocation, true);
    }
    replayBestPendingLocation();
    refreshGpsAvailabilityStatus();
  }

  /**
   * Answers the page's request for a current position. During a trip with a ready service, the
   * service is asked instead. Otherwise listeners are ensured, then on API 30 and later a one-shot
   * getCurrentLocation is issued for GPS when fine permission and GPS are on, else for network
   * when it is enabled; earlier releases replay the best pending reading.
   */
  @SuppressWarnings("MissingPermission")
  private void requestFreshLocation() {
    if (!hasNavigatorAccessForLocation()) {
      requireNavigatorAccess("Спочатку увійдіть через Telegram.");
      return;
    }
    if (!hasLocationPermission()) {
      sendGpsStatus("permission-required");
      requestLocationPermission();
      return;
    }
    if (navigationActive && ensureBackgroundNavigationService()) {
      NavigationForegroundService.requestFreshLocation(
          this,
          activeNavigationTripId,
          activeNavigationTripGeneration
      );
      return;
    }
    startLocationUpdates();
    if (locationManager == null) return;
    try {
      List<String> providers = locationManager.getAllProviders();
      String provider = hasFineLocationPermission() &&
          providers.contains(LocationManager.GPS_PROVIDER) &&
          locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
          ? LocationManager.GPS_PROVIDER
          : providers.contains(LocationManager.NETWORK_PROVIDER) &&
          locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
          ? LocationManager.NETWORK_PROVIDER
          : null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        if (provider != null) {
          // Any previous one-shot request is cancelled first, which advances the generation this
          // request then captures.
          cancelCurrentLocationRequest();
          long generation = currentLocationRequestGeneration;
          CancellationSignal signal = new CancellationSignal();
          currentLocationCancellationSignal = signal;
          // The callback runs on the main executor and is ignored if the request was cancelled or
          // superseded; a null result emits nothing.
          locationManager.getCurrentLocation(provider, signal, getMainExecutor(), location -> {
            if (generation != currentLocationRequestGeneration ||
                signal.isCanceled()) return;
            currentLocationCancellationSignal = null;
            if (location != null) {
              emitLocation(location, false);
            }
          });
          // Timeout: only if this request is still current is it cancelled and the generation
          // advanced, so a late result is ignored.
          locationHandler.postDelayed(() -> {
            if (generation == currentLocationRequestGeneration &&
                currentLocationCancellationSignal == signal) {
              signal.cancel();
              currentLocationCancellationSignal = null;
              currentLocationRequestGeneration++;
            }
          }, CURRENT_LOCATION_TIMEOUT_MS);
        }
      } else {
        replayBestPendingLocation();
      }
    } catch (SecurityException error) {
      sendGpsStatus("permission-denied");
    } catch (IllegalArgumentException error) {
      sendGpsStatus("unavailable");
    }
  }

  /**
   * Also cancels any one-shot request; both registration flags are cleared even when removal
   * throws, so the next startLocationUpdates registers again.
   */
  private void stopLocationUpdates() {
    cancelCurrentLocationRequest();
    if (locationManager != null) {
      try {
        locationManager.removeUpdates(this);
      } catch (SecurityException ignored) {
      }
    }
    gpsUpdatesRegistered = false;
    networkUpdatesRegistered = false;
  }

  /**
   * The generation advances before the signal is cancelled, so a callback racing with cancellation
   * already sees a newer generation.
   */
  private void cancelCurrentLocationRequest() {
    currentLocationRequestGeneration++;
    CancellationSignal signal = currentLocationCancellationSignal;
    currentLocationCancellationSignal = null;
    if (signal != null && !signal.isCanceled()) {
      signal.cancel();
    }
  }

  /**
   * Status ladder sent to the page: permission-required without any grant, unavailable without a
   * location manager, disabled when no provider is on, approximate-permission with only coarse,
   * gps-disabled-approximate-available when only network is on, else searching.
   */
  private void refreshGpsAvailabilityStatus() {
    if (!hasLocationPermission()) {
      sendGpsStatus("permission-required");
      return;
    }
    if (locationManager == null) {
      sendGpsStatus("unavailable");
      return;
    }
    try {
      List<String> providers = locationManager.getAllProviders();
      boolean gpsEnabled = providers.contains(LocationManager.GPS_PROVIDER)
          && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      boolean networkEnabled = providers.contains(LocationManager.NETWORK_PROVIDER)
          && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      if (!gpsEnabled && !networkEnabled) {
        sendGpsStatus("disabled");
      } else if (!hasFineLocationPermission()) {
        // Only approximate location is granted.
        sendGpsStatus("approximate-permission");
      } else if (!gpsEnabled) {
        sendGpsStatus("gps-disabled-approximate-available");
      } else {
        sendGpsStatus("searching");
      }
    } catch (SecurityException error) {
      sendGpsStatus("permission-denied");
    } catch (IllegalArgumentException error) {
      sendGpsStatus("unavailable");
    }
  }

  /**
   * Platform callback for both registered providers; readings arriving after access was lost are
   * dropped.
   */
  @Override
  public void onLocationChanged(Location location) {
    if (location == null || !hasNavigatorAccessForLocation()) return;
    emitLocation(location, false);
  }

  /**
   * Returns the provider's last known location when it is a valid coordinate and at most 120 s old
   * by locationAgeMs, else null.
   */
  private Location getFreshLastKnownLocation(List<String> providers, String provider) {
    if (!hasLocationPermission() || locationManager == null || provider == null ||
        !providers.contains(provider)) return null;
    long nowNanos = SystemClock.elapsedRealtimeNanos();
    long nowWallMs = System.currentTimeMillis();
    Location best;
    try {
      best = locationManager.getLastKnownLocation(provider);
    } catch (IllegalArgumentException | SecurityException ignored) {
      return null;
    }
    if (!isValidCoordinate(best)) return null;
    long age = locationAgeMs(best, nowNanos, nowWallMs);
    return (age >= 0 && age <= MAX_LOCATION_AGE_MS) ? best : null;
  }

  private boolean isProviderEnabled(String provider) {
    try {
      return locationManager != null && provider != null &&
          locationManager.getAllProviders().contains(provider) &&
          locationManager.isProviderEnabled(provider);
    } catch (SecurityException | IllegalArgumentException ignored) {
      return false;
    }
  }

  private boolean isFreshPendingLocation(Location location) {
    if (!isValidCoordinate(location)) return false;
    long age = locationAgeMs(location, SystemClock.elapsedRealtimeNanos(), System.currentTimeMillis());
    return age >= 0 && age <= MAX_LOCATION_AGE_MS;
  }

  /**
   * Sends the better pending reading, but only while resumed and the page is ready. Readings older
   * than 120 s or from a provider that is now disabled are discarded first, and GPS readings are
   * also discarded without fine permission. The last-known flag of the chosen slot goes with it.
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
    emitLocationToJavascript(
      bestPending,
      bestPending == precise
        ? pendingGpsLocationIsLastKnown
        : pendingApproximateLocationIsLastKnown
    );
  }

  /**
   * Prefers the monotonic elapsed-realtime stamp, which is unaffected by wall clock changes: now
   * at 5,000,000,000 ns and a reading at 2,000,000,000 ns give 3,000 ms. Without a usable stamp it
   * falls back to wall time, which can come out negative for a reading stamped in the future, and
   * returns -1 when neither exists. Callers reject negative ages.
   */
  private long locationAgeMs(Location location, long nowElapsedRealtimeNanos, long nowWallTimeMs) {
    long elapsed = location.getElapsedRealtimeNanos();
    if (elapsed > 0L && nowElapsedRealtimeNanos >= elapsed) {
      return (nowElapsedRealtimeNanos - elapsed) / 1_000_000L;
    }
    long locationTimeMs = location.getTime();
    return locationTimeMs > 0L ? nowWallTimeMs - locationTimeMs : -1L;
  }

  /**
   * Null when the setting is missing, unreadable or negative.
   */
  private Integer readAndroidBootCount() {
    try {
      int count = Settings.Global.getInt(getContentResolver(), Settings.Global.BOOT_COUNT);
      return count >= 0 ? count : null;
    } catch (Settings.SettingNotFoundException | SecurityException error) {
      return null;
    }
  }

  /**
   * NaN and infinite values fail isFinite; latitude must lie within ±90 and longitude within ±180.
   */
  private boolean isValidCoordinate(Location location) {
    if (location == null) {
      return false;
    }
    double latitude = location.getLatitude();
    double longitude = location.getLongitude();
    return Double.isFinite(latitude)
      && Double.isFinite(longitude)
      && latitude >= -90.0
      && latitude <= 90.0
      && longitude >= -180.0
      && longitude <= 180.0;
  }

  /**
   * Rules in order: a missing side loses; a recent precise GPS reading wins; a reading more than
   * 10 s fresher wins; then the smaller accuracy radius wins, with ties and missing accuracy going
   * to GPS. For example GPS 20 s old at 40 m against network 15 s old at 25 m: neither is 10 s
   * fresher, so network wins on accuracy. A NaN GPS accuracy fails the <= test and also hands the
   * choice to network.
   */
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
    if (preciseAge >= 0L && approximateAge >= 0L && preciseAge + LOCATION_FRESHNESS_MARGIN_MS < approximateAge) {
      return precise;
    }
    if (preciseAge >= 0L && approximateAge >= 0L && approximateAge + LOCATION_FRESHNESS_MARGIN_MS < preciseAge) {
      return approximate;
    }
    if (precise.hasAccuracy()
      && approximate.hasAccuracy()
      && !(precise.getAccuracy() <= approximate.getAccuracy())) {
      return approximate;
    }
    return precise;
  }

  private boolean isRecentPreciseGps(Location location) {
    if (location == null
      || !LocationManager.GPS_PROVIDER.equals(location.getProvider())
      || !location.hasAccuracy()
      || location.getAccuracy() > PRECISE_GPS_ACCURACY_METERS) {
      return false;
    }
    long age = locationAgeMs(location, SystemClock.elapsedRealtimeNanos(), System.currentTimeMillis());
    return age >= 0L && age <= RECENT_PRECISE_GPS_AGE_MS;
  }

  /**
   * True when the reference has an accuracy and the candidate either lacks one or is no more
   * accurate; a null on either side gives false.
   */
  private boolean isCoarserThan(Location candidate, Location reference) {
    return candidate != null
      && reference != null
      && reference.hasAccuracy()
      && (!candidate.hasAccuracy() || candidate.getAccuracy() >= reference.getAccuracy());
  }

  /**
   * Network readings are not stored while a recent precise GPS reading is pending, so they cannot
   * displace it.
   */
  private boolean shouldDropApproximateLocation(Location approximate) {
    return approximate != null
      && LocationManager.NETWORK_PROVIDER.equals(approximate.getProvider())
      && isRecentPreciseGps(pendingGpsLocation);
  }

  /**
   * Stores an owned copy in its slot and reports whether it was accepted. Only the gps provider
   * goes to the precise slot; network, fused or null providers all go to the approximate slot.
   * Invalid coordinates, dropped network readings and readings not preferred over the slot's
   * contents return false, which emitLocation uses to suppress repeats.
   */
  private boolean rememberPendingLocation(Location location, boolean isLastKnown) {
    if (!isValidCoordinate(location)) {
      return false;
    }
    Location ownedLocation = new Location(location);
    if (shouldDropApproximateLocation(ownedLocation)) {
      return false;
    }
    if (LocationManager.GPS_PROVIDER.equals(ownedLocation.getProvider())) {
      if (!shouldReplacePendingLocation(
        pendingGpsLocation,
        pendingGpsLocationIsLastKnown,
        ownedLocation,
        isLastKnown
      )) {
        return false;
      }
      pendingGpsLocation = ownedLocation;
      pendingGpsLocationIsLastKnown = isLastKnown;
    } else {
      if (!shouldReplacePendingLocation(
        pendingApproximateLocation,
        pendingApproximateLocationIsLastKnown,
        ownedLocation,
        isLastKnown
      )) {
        return false;
      }
      pendingApproximateLocation = ownedLocation;
      pendingApproximateLocationIsLastKnown = isLastKnown;
    }
    return true;
  }

  /**
   * An empty slot always accepts; a candidate of unknown age never replaces; a younger candidate,
   * or any candidate when the pending age is unknown, replaces; an older one does not. At equal
   * age a live reading beats a last-known one, and otherwise only strictly better accuracy wins.
   * For example the same reading delivered twice has equal age and accuracy, so the second copy is
   * rejected.
   */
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
    if (candidateAge < 0L) {
      return false;
    }
    if (pendingAge < 0L || candidateAge < pendingAge) {
      return true;
    }
    if (candidateAge > pendingAge) {
      return false;
    }
    if (pendingIsLastKnown != candidateIsLastKnown) {
      return !candidateIsLastKnown;
    }
    return candidate.hasAccuracy()
      && (!pending.hasAccuracy() || candidate.getAccuracy() < pending.getAccuracy());
  }

  /**
   * Entry for every incoming reading. It is stored first, and only readings that changed a slot
   * are forwarded. During a trip they are forwarded even in the background, because the page then
   * handles service-delivered locations.
   */
  private void emitLocation(Location location, boolean isLastKnown) {
    if (webView == null || !isValidCoordinate(location)) {
      return;
    }
    Location ownedLocation = new Location(location);
    if (!rememberPendingLocation(ownedLocation, isLastKnown)) {
      return;
    }
    if ((activityResumed || navigationActive) && webPageReady && webAppReady) {
      emitLocationToJavascript(ownedLocation, isLastKnown);
    }
  }

  /**
   * Builds the location payload and posts its delivery to the UI thread. Nanosecond stamps are
   * sent as strings because JavaScript numbers are exact only up to 2^53, about 9.0e15 ns or
   * roughly 104 days of uptime. Speed and bearing go through LocationObservationPayload and become
   * JSON null when absent.
   */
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
      // Elapsed time in whole milliseconds; integer division truncates, so 1,999,999 ns becomes 1
      // ms.
      value.put("elapsed", locationElapsedRealtimeNanos / 1_000_000L);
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
      // Tells the page which clock the stamps belong to: elapsed realtime when the reading has
      // one, else wall time.
      value.put(
        "clockDomain",
        locationElapsedRealtimeNanos > 0L
          ? "android_elapsed_realtime"
          : "unix_wall_fallback"
      );
      value.put("source", "android_location");
      value.put("mock", isMockLocation(location));
      value.put("isLastKnown", isLastKnown);
      runOnUiThread(() -> {
        if (webView == null) {
          return;
        }
        // Admission stamps are taken on the UI thread right before dispatch, so they include any
        // queueing delay after the payload was built.
        try {
          value.put(
            "admissionElapsedRealtimeNanos",
            Long.toString(SystemClock.elapsedRealtimeNanos())
          );
          value.put("admissionWallTimeMs", System.currentTimeMillis());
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

  /**
   * isMock replaces the deprecated isFromMockProvider on API 31 and later.
   */
  @SuppressWarnings("deprecation")
  private boolean isMockLocation(Location location) {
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

  /**
   * Drops the cached reading of the provider that was turned off so it is not replayed.
   */
  @Override
  public void onProviderDisabled(String provider) {
    if (LocationManager.GPS_PROVIDER.equals(provider)) {
      pendingGpsLocation = null;
    }
    if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
      pendingApproximateLocation = null;
    }
    refreshGpsAvailabilityStatus();
    sendNavigationPermissionState();
  }

  /**
   * Records the status, then stops navigation speech during a trip when the policy treats the
   * status as terminal for voice. It reaches the page only while resumed or navigating and after
   * the page is ready, inserted into a single-quoted JavaScript string.
   */
  private void sendGpsStatus(String status) {
    pendingGpsStatus = status;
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
    String js = "window.onNativeGpsStatus && window.onNativeGpsStatus('" + status + "');";
    webView.evaluateJavascript(js, null);
  }

  /**
   * Cached for replay in markJavascriptReady and sent at once when the page is ready.
   */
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

  /**
   * A trip in progress or a stored continuation both count as protected, which blocks the
   * installer.
   */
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
   * Check and reservation happen under the transaction lock, so no trip can start between the
   * trip-state check and the installer launch; startNavigationV2 checks the reservation under the
   * same lock. A second launch is refused while reserved. If launching throws, the reservation is
   * released and the exception propagates.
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

  /**
   * Central reaction to an auth change, in this order: cache, chat, photo data, navigation,
   * location, permission state, then the page. Losing both full access and the right to finish a
   * trip suspends an active trip when a continuation is stored and otherwise terminates it;
   * without a trip it just stops listeners. Regaining either right after the page loaded restarts
   * location.
   */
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
    if (!canNavigate && navigationActive && !mayFinishActiveTrip) {
      if (hasPersistedContinuation) {
        suspendNativeNavigationForAccess();
      } else {
        terminateNavigationForAccess();
      }
    } else if (!canNavigate && !mayFinishActiveTrip) {
      stopLocationUpdates();
    }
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

  /**
   * Callable from any thread. The UI task reads the cached field when it runs, so several quick
   * updates each deliver the latest state.
   */
  private void sendChatState(JSONObject status) {
    if (status == null) {
      return;
    }
    pendingChatStatusJson = status.toString();
    runOnUiThread(() -> {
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

  /**
   * Readiness snapshot as JSON with enum names lowercased; a JSONException yields an empty object.
   */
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

  /**
   * The snapshot is taken on the calling thread and delivered on the UI thread after rechecking
   * that the page is still ready.
   */
  private void sendVoiceReadinessState() {
    if (webView == null || !webAppReady) {
      return;
    }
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

  /**
   * Reconciles the stored region selection before caching and delivering the state.
   */
  private void sendOfflineMapState(JSONObject status) {
    if (status == null) {
      return;
    }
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
    // Only a supported stored selection is checked, and a region absent from the status stays
    // selected.
    String selectedRegionId =
      navigationPreferences.getString("selected_region_id", null);
    if (!isSupportedRegion(selectedRegionId)) {
      return;
    }
    JSONObject regions = status.optJSONObject("regions");
    JSONObject region = regions == null ? null : regions.optJSONObject(selectedRegionId);
    if (region == null) {
      return;
    }
    String regionStatus = region.optString("status", "");
    if (!region.optBoolean("installed", false)
      && ("not_installed".equals(regionStatus) || "error".equals(regionStatus))) {
      navigationPreferences.edit().remove("selected_region_id").apply();
    }
  }

  /**
   * Prefers the manager's live state; if it cannot be parsed, falls back to the cached payload and
   * finally to a generic error state.
   */
  private void sendCurrentAuthState() {
    if (navigatorAuthManager != null) {
      try {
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

  /**
   * Error auth state with canNavigate false, so receivers treat the user as having no access.
   */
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
   * Completes the ready handshake. The request is remembered first, so a call before the page
   * finished is replayed by onPageFinished; a call after readiness does nothing. Once ready,
   * cached auth, chat, map, photo, voice and permission states are pushed, location is replayed
   * and started when allowed, then update status, pending policy stops and queued route requests
   * follow, and finally the automatic update check.
   */
  private void markJavascriptReady() {
    javascriptReadyRequested = true;
    if (webView == null || !webPageReady || webAppReady) {
      return;
    }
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

  @Override
  public void onRequestPermissionsResult(
      final int requestCode,
      final String[] permissions,
      final int[] grantResults
  ) {
    // Results for photo requests are handled by their manager and stop here.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (photoLocationManager != null
        && photoLocationManager.handleRequestPermissionsResult(requestCode)) return;
    if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
      notificationPermissionRequestInFlight = false;
      // Without a real decision, such as an interrupted dialog returning empty arrays, nothing is
      // counted and the flow stops.
      if (!NavigationPermissionPolicy.hasPermissionDecision(permissions, grantResults)) {
        navigationSetupNotificationStepComplete = false;
        navigationPermissionSetupInProgress = false;
        sendNavigationPermissionState();
        return;
      }
      // A real answer increments the counter and reconciles history before the state is evaluated.
      // A refused notification permission only shows a toast; the step still completes.
      recordPermissionRequest("notification_permission_request_count");
      reconcileRuntimePermissionHistory();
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
    if (requestCode != LOCATION_PERMISSION_REQUEST) return;
    locationPermissionRequestInFlight = false;
    if (!NavigationPermissionPolicy.hasPermissionDecision(permissions, grantResults)) {
      denyPendingGeolocation();
      stopNavigationPermissionSetupAtLocation();
      return;
    }
    recordPermissionRequest("location_permission_request_count");
    reconcileRuntimePermissionHistory();
    // granted accepts coarse as well, and the held web prompt gets the same answer.
    final boolean granted = hasLocationPermission();

    final GeolocationPermissions.Callback callback = pendingGeoCallback;
    final String origin = pendingGeoOrigin;
    if (callback != null && origin != null) callback.invoke(origin, granted, false);
    pendingGeoCallback = null;
    pendingGeoOrigin = null;

    // With a grant during a trip the service is started and, outside the setup flow, notifications
    // are requested; outside a trip a fresh location is requested.
    if (granted) {
      if (navigationActive) {
        ensureBackgroundNavigationService();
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
    // The setup flow continues only with fine permission; a coarse-only grant ends it with a toast
    // asking for precise location.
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

  /**
   * Denies and clears any held web geolocation prompt; does nothing when none is held.
   */
  private void denyPendingGeolocation() {
    final GeolocationPermissions.Callback callback = pendingGeoCallback;
    final String origin = pendingGeoOrigin;
    if (callback != null && origin != null) callback.invoke(origin, false, false);
    pendingGeoCallback = null;
    pendingGeoOrigin = null;
  }

  /**
   * Parses tripId and generation from a receipt; returns null on malformed JSON or when
   * NavigationEventScope.matches rejects its own values.
   */
  private static NavigationEventScope navigationScopeFromReceipt(final String receiptJson) {
    try {
      final JSONObject receipt = new JSONObject(receiptJson == null ? "" : receiptJson);
      final NavigationEventScope scope = new NavigationEventScope(
          receipt.optString("tripId", ""),
          receipt.optLong("generation", -1L));
      return scope.matches(scope.tripId(), scope.tripGeneration()) ? scope : null;
    } catch (final JSONException ignored) {
      return null;
    }
  }

  /**
   * Starts native navigation from a receipt. The trip id must be exactly 36 characters of
   * lowercase hex digits and hyphens and the generation positive, else the call does nothing. Trip
   * fields are then set, the screen kept on and location restarted through the service or the
   * activity. Notification permission is asked when location is granted, location permission
   * otherwise.
   */
  private void beginNativeNavigation(final String destination, final String receiptJson) {
    try {
      final JSONObject receipt = new JSONObject(receiptJson == null ? "" : receiptJson);
      final String tripId = receipt.optString("tripId", "");
      final long generation = receipt.optLong("generation", -1L);
      if (!tripId.matches("[0-9a-f-]{36}") || generation <= 0L) return;
      activeNavigationTripId = tripId;
      activeNavigationTripGeneration = generation;
      activeNavigationReceiptJson = receipt.toString();
    } catch (final JSONException ignored) {
      return;
    }

    // onRouteStarted tells whether a running voice test must be cut off; the engine is stopped
    // only then.
    if (offlineVoiceReadiness.onRouteStarted() && textToSpeech != null) textToSpeech.stop();
    sendVoiceReadinessState();
    navigationActive = true;
    activeNavigationDestination = destination;
    backgroundNavigationServiceReady = false;
    syncContinueRouteShortcut(true);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Existing listeners are removed first so they are registered again with the active-trip
    // intervals.
    stopLocationUpdates();
    if (hasLocationPermission()) {
      if (!ensureBackgroundNavigationService()) startLocationUpdates();
      requestNavigationNotificationPermission();
    } else {
      requestLocationPermission();
    }
    sendNavigationPermissionState();
  }

  /**
   * Runs on the UI thread after a bridge transaction. Under the lock it proceeds only if the UI
   * gate still names this generation and scope, so a newer transaction or a retired host cancels
   * it; the start itself runs inside the auth manager's live-trip scope.
   */
  private void beginNativeNavigationIfCurrent(
      final String destination,
      final String receiptJson,
      final NavigationEventScope scope,
      final long uiGeneration
  ) {
    synchronized (nativeNavigationTransactionLock) {
      if (scope == null
          || !navigationUiTransactionGate.isCurrent(
              uiGeneration,
              scope.tripId(),
              scope.tripGeneration())) return;
      final NavigatorAuthManager authManager = navigatorAuthManager;
      if (authManager == null) return;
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

  /**
   * With a scope that does not match the active trip, only that scope's service session is stopped
   * and false is returned, leaving the active trip running. Otherwise all trip state is cleared,
   * the service stopped and, if resumed, the activity returns to its own listeners. The map pin is
   * released only when asked and a region is loaded.
   */
  private boolean endNativeNavigation(
      final boolean releaseMapRegion,
      final NavigationEventScope scope
  ) {
    if (scope != null
        && !scope.matches(activeNavigationTripId, activeNavigationTripGeneration)) {
      NavigationForegroundService.stopActiveRoute(this, scope);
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
    if (activityResumed && hasLocationPermission()) startLocationUpdates();
    if (releaseMapRegion && offlineMapManager != null && loadedMapRegionId != null) {
      offlineMapManager.releaseTrip(loadedMapRegionId);
    }
    sendNavigationPermissionState();
    return true;
  }

  /**
   * releaseMapRegion is false because finishNavigationV2 already released the pin inside its
   * transaction.
   */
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
      endNativeNavigation(false, scope);
    }
  }

  /**
   * The flag is set first so the dispatch after ending tells the page access was revoked.
   */
  private void terminateNavigationForAccess() {
    pendingNavigationPolicyStop = true;
    endNativeNavigation();
    dispatchPendingNavigationPolicyStop();
  }

  /**
   * Like ending a trip, but the continue shortcut and the map pin are kept and the page is told
   * the continuation became static.
   */
  private void suspendNativeNavigationForAccess() {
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

  /**
   * Each flag fires its page hook once. When the page is not ready the flags stay set and
   * markJavascriptReady dispatches them later.
   */
  private void dispatchPendingNavigationPolicyStop() {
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

  /**
   * Runs inside the session mutation gate. Stored locations are erased durably before the auth
   * manager logs out, so a failed erase cancels logout and the user is told to retry. After
   * success, chat and photo data are cleared and UI cleanup runs on the UI thread.
   */
  private void logoutNavigatorAccess() {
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

  /**
   * Removes the stored location of both supported regions with a synchronous commit, whose result
   * decides whether logout proceeds.
   */
  private boolean eraseNavigationSessionForLogoutDurably() {
    return NavigationSessionErasePolicy.eraseBeforeLogout(
        () -> navigationPreferences
            .edit()
            .remove(trustedLocationKey("odesa_city"))
            .remove(trustedLocationKey("odesa_oblast"))
            .commit());
  }

  /**
   * Clears trip state, service session, map pin, listeners, cached readings, held prompts and
   * speech. The page script sets activeTrip to null in its stored navigation state, ignoring parse
   * errors, then calls the logout hook.
   */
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
      webView.evaluateJavascript(
          "(()=>{try{const k='renvenix-offline-navigation:v3';"
              + "const s=JSON.parse(localStorage.getItem(k)||'null');"
              + "if(s&&typeof s==='object'){s.activeTrip=null;"
              + "localStorage.setItem(k,JSON.stringify(s));}}catch(e){}"
              + "window.onNativeNavigatorLogout&&window.onNativeNavigatorLogout();})();",
          null);
    }
  }

  /**
   * The voice gate judges the generation first. A decision that replaces an older generation drops
   * its queued text and stops speech. The text is stored as pending; if the engine is ready and
   * the generation still allowed, it is spoken with QUEUE_FLUSH under a navigation utterance id,
   * otherwise the engine is initialized and configureOfflineVoice speaks it later.
   */
  private void speakNavigation(final String text, final long generation) {
    if (ttsDestroyed || text == null || text.trim().isEmpty()) return;
    final NavigationVoiceGate.Decision decision = navigationVoiceGate.onSpeak(generation);
    if (!decision.isAccepted()) return;
    if (decision.replacesOlderGeneration()) {
      pendingTtsText = null;
      pendingTtsGeneration = -1L;
      if (textToSpeech != null) textToSpeech.stop();
    }
    pendingTtsText = text;
    pendingTtsGeneration = generation;
    if (ttsReady && textToSpeech != null) {
      // Between storing and speaking the gate must still allow this generation; if not, the text
      // stays pending.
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
      initializeTextToSpeech();
    }
  }

  /**
   * Bounds below the gate's current generation are ignored. For example with current generation
   * 12, a stop for 10 does nothing, while a stop for 12 cancels through 12, clears pending text of
   * generation 12 or lower and stops the engine.
   */
  private void stopNavigationVoice(final long generationBound) {
    if (generationBound < navigationVoiceGate.currentGeneration()) return;
    navigationVoiceGate.cancelThrough(generationBound);
    if (pendingTtsGeneration <= generationBound) {
      pendingTtsText = null;
      pendingTtsGeneration = -1L;
    }
    if (textToSpeech != null) textToSpeech.stop();
  }

  /**
   * Accepts only two modes, and trusted_gps also needs fine permission and an enabled GPS
   * provider. The page generation must belong to the current page, and under the lock the
   * receipt's scope must match the active trip. The session opens inside the auth manager's
   * live-trip scope. Afterwards, on the UI thread and only if the gate is still at this
   * generation, older queued speech is dropped and the engine stopped.
   */
  private boolean openNavigationVoiceSession(
      final String receiptJson,
      final long sessionId,
      final long pageGeneration,
      final String voiceMode
  ) {
    final boolean offlineVoice = "trusted_gps".equals(voiceMode);
    final boolean driverVoice = "driver_calculated".equals(voiceMode);
    if (!offlineVoice && !driverVoice) return false;
    if (!NavigationVoiceGate.belongsToPage(pageGeneration, webPageGeneration)) {
      return false;
    }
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
      // A one-element array lets the runnable report the openSession result back out.
      final boolean[] opened = new boolean[] {false};
      final boolean allowed = authManager.runWithLiveActiveTripScope(
          scope,
          new NavigationVoiceSessionOpener(this, opened, sessionId, pageGeneration));
      if (!allowed || !opened[0]) return false;
      // Drop speech queued for older generations once the new session is open.
      runOnUiThread(() -> {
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

  /**
   * Refused during a trip or stored continuation. Returns true when initialization was just
   * started, since its result arrives later; otherwise reconfigures the voice and returns the
   * current offline readiness.
   */
  private boolean prepareOfflineVoice() {
    if (navigationActive
        || navigatorAuthManager != null && navigatorAuthManager.hasActiveTripContinuation()) return false;
    if (textToSpeech == null || ttsInitializing) {
      initializeTextToSpeech();
      return true;
    }
    configureOfflineVoice(textToSpeech);
    return offlineVoiceReadiness.snapshot().offlineReady;
  }

  /**
   * The readiness tracker issues a test generation and says whether to stop a previous test. When
   * refused or not ready, voice preparation is started outside a trip and false returned. The
   * synthesis result, or an exception counted as failure, is reported for that generation;
   * completion arrives through the utterance listener.
   */
  private boolean testOfflineVoice() {
    final boolean securityLocked = navigationActive
        || navigatorAuthManager != null && navigatorAuthManager.hasActiveTripContinuation();
    final OfflineVoiceReadiness.TestRequest request =
        offlineVoiceReadiness.requestTest(securityLocked);
    if (!request.isAccepted() || textToSpeech == null || !ttsReady) {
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

  /**
   * Refused during a trip; otherwise opens the engine's voice-data installer if an activity
   * resolves it.
   */
  private boolean openVoiceDataSettings() {
    if (navigationActive
        || navigatorAuthManager != null && navigatorAuthManager.hasActiveTripContinuation()) return false;
    final Intent intent = new Intent("android.speech.tts.engine.INSTALL_TTS_DATA");
    if (intent.resolveActivity(getPackageManager()) == null) return false;
    try {
      startActivity(intent);
    } catch (final ActivityNotFoundException ignored) {
      return false;
    }
    return true;
  }

  /**
   * Collects a fixed set of fields for SafeDiagnosticsReport.build. The region falls back to the
   * stored selection when none is loaded. A page state over 4,096 characters is ignored, and
   * gpsAgeSeconds is capped at 86,400. A live continuation maps to valid with canNavigate and
   * local_expiry without it; static_only passes through and anything else is none.
   */
  private String safeDiagnosticsReport(String stateJson) {
    java.util.Map<String, Object> fields = new java.util.HashMap<>();
    fields.put("versionName", "0.25.3-owner.1");
    fields.put("versionCode", 40);
    fields.put("buildType", "owner_release");
    String regionId = loadedMapRegionId;
    if (!isSupportedRegion(regionId) && navigationPreferences != null) {
      regionId = navigationPreferences.getString("selected_region_id", "");
    }
    fields.put("regionId", regionId);
    fields.put("loadedRevision", loadedMapRevision);
    fields.put("servingRevision", offlineMapManager == null || !isSupportedRegion(regionId)
        ? null : offlineMapManager.servingRevision(regionId));
    fields.put("internetState", validatedInternetState());
    JSONObject state;
    try {
      state = stateJson == null || stateJson.length() > 4096 ? new JSONObject() : new JSONObject(stateJson);
      if (state.has("gpsPresent")) {
        fields.put("gpsPresent", state.optBoolean("gpsPresent"));
      }
      if (state.has("gpsAgeSeconds")) {
        long age = state.optLong("gpsAgeSeconds", -1L);
        if (age >= 0L) fields.put("gpsAgeSeconds", Math.min(86400L, age));
      }
      fields.put("gpsQuality", state.optString("gpsQuality", "unavailable"));
    } catch (JSONException ignored) {
      fields.put("gpsQuality", "unavailable");
    }
    JSONObject accessJson;
    try { accessJson = new JSONObject(navigatorAuthManager == null ? "{}" : navigatorAuthManager.stateJson()); }
    catch (JSONException ignored) { accessJson = new JSONObject(); }
    fields.put("accessState", accessJson.optString("status", "unknown"));
    fields.put("mayStartNewTrip", accessJson.optBoolean("mayStartNewTrip", false));
    fields.put("mayFinishActiveTrip", accessJson.optBoolean("mayFinishActiveTrip", false));
    String continuationState = accessJson.optJSONObject("continuation") == null
        ? "none" : accessJson.optJSONObject("continuation").optString("state", "none");
    fields.put("continuationState", "live".equals(continuationState)
        ? (accessJson.optBoolean("canNavigate", false) ? "valid" : "local_expiry")
        : "static_only".equals(continuationState) ? "static_only" : "none");
    fields.put("activeTripState", "none".equals(continuationState) ? "none"
        : "static_only".equals(continuationState) ? "static_only" : navigationActive ? "active" : "continuing");
    OfflineVoiceReadiness.Snapshot voice = offlineVoiceReadiness.snapshot();
    fields.put("voiceEngineState", voice.engine.name().toLowerCase(Locale.ROOT));
    fields.put("voiceLocaleState", voice.locale.name().toLowerCase(Locale.ROOT));
    fields.put("voiceState", voice.voice.name().toLowerCase(Locale.ROOT));
    fields.put("voiceTestState", voice.test.name().toLowerCase(Locale.ROOT));
    return SafeDiagnosticsReport.build(fields);
  }

  /**
   * validated_online only when the active network has both the internet and validated
   * capabilities; no network or no capabilities is offline, and a null manager or an exception is
   * unknown.
   */
  private String validatedInternetState() {
    android.net.ConnectivityManager manager = getSystemService(android.net.ConnectivityManager.class);
    if (manager == null) return "unknown";
    try {
      android.net.Network network = manager.getActiveNetwork();
      android.net.NetworkCapabilities capabilities = network == null
          ? null : manager.getNetworkCapabilities(network);
      if (capabilities == null) return "offline";
      return capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
          && capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
          ? "validated_online" : "offline";
    } catch (RuntimeException ignored) {
      return "unknown";
    }
  }

  private boolean copySafeDiagnostics(String stateJson) {
    android.content.ClipboardManager manager = getSystemService(android.content.ClipboardManager.class);
    if (manager == null) return false;
    ClipData clip = ClipData.newPlainText("Acme Route diagnostics", safeDiagnosticsReport(stateJson));
    manager.setPrimaryClip(clip);
    return true;
  }

  /**
   * Bootstrap for the page: the selected region, if supported, and its stored location. A stored
   * payload that no longer validates is removed and reported as null.
   */
  private String buildBootstrapState() {
    JSONObject state = new JSONObject();
    try {
      state.put("schemaVersion", 3);
      String regionId = navigationPreferences.getString("selected_region_id", null);
      state.put("selectedRegionId", isSupportedRegion(regionId) ? regionId : JSONObject.NULL);
      String payload = isSupportedRegion(regionId)
          ? navigationPreferences.getString(trustedLocationKey(regionId), null)
          : null;
      JSONObject trusted = validateTrustedLocationPayload(payload, false);
      if (trusted == null) {
        if (payload != null) navigationPreferences.edit().remove(trustedLocationKey(regionId)).apply();
        state.put("trustedLocation", JSONObject.NULL);
      } else {
        state.put("trustedLocation", trusted);
      }
    } catch (JSONException ignored) {
      return "{\"schemaVersion\":3,\"selectedRegionId\":null,\"trustedLocation\":null}";
    }
    return state.toString();
  }

  /**
   * The value is normalized first, so for example " Odesa-City" becomes odesa_city; the write is
   * committed synchronously.
   */
  private boolean persistSelectedRegion(String value) {
    String regionId = normalizeIdentifier(value);
    if (!isSupportedRegion(regionId)) return false;
    return navigationPreferences.edit().putString("selected_region_id", regionId).commit();
  }

  /**
   * Accepted only when the payload validates and its region equals the stored selection. An
   * explicit arrival is committed synchronously and its result returned; other saves are applied
   * asynchronously and report true.
   */
  private boolean persistTrustedLocation(String payload, boolean explicitArrival) {
    JSONObject sanitized = validateTrustedLocationPayload(payload, explicitArrival);
    if (sanitized == null) return false;
    String selectedRegionId = navigationPreferences.getString("selected_region_id", null);
    String regionId = sanitized.optString("regionId", "");
    if (!isSupportedRegion(selectedRegionId) || !selectedRegionId.equals(regionId)) {
      return false;
    }
    SharedPreferences.Editor editor = navigationPreferences.edit()
        .putString(trustedLocationKey(regionId), sanitized.toString());
    if (explicitArrival) return editor.commit();
    editor.apply();
    return true;
  }

  /**
   * Checks coordinates in range and inside the region's box, a source accepted by
   * TrustedLocationSourcePolicy, a capture time between the lower bound and one day ahead, and
   * optional accuracy fields in range. GPS sources must also carry an accuracy of at most 250 m.
   * The returned object keeps other fields, with normalized coordinates, region and capture time,
   * and source set to arrival for explicit arrivals.
   */
  private JSONObject validateTrustedLocationPayload(String payload, boolean explicitArrival) {
    if (payload == null || payload.trim().isEmpty()
        || payload.getBytes(StandardCharsets.UTF_8).length > MAX_LOCATION_PAYLOAD_BYTES) return null;
    try {
      JSONObject location = new JSONObject(payload);
      double latitude = location.optDouble("lat", Double.NaN);
      double longitude = location.optDouble("lon", Double.NaN);
      String regionId = normalizeIdentifier(location.optString("regionId", ""));
      String source = normalizeIdentifier(location.optString("source", ""));
      long capturedAtMs = location.optLong("capturedAtMs", -1L);
      long now = System.currentTimeMillis();
      // Accepted capture times: from 2020-01-01T00:00:00Z up to one day ahead of now.
      if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
          || latitude < -90d || latitude > 90d
          || longitude < -180d || longitude > 180d
          || !isSupportedRegion(regionId)
          || !isCoordinateInsideRegion(regionId, latitude, longitude)
          || !TrustedLocationSourcePolicy.isTrustedSource(source)
          || capturedAtMs < MIN_LOCATION_TIMESTAMP_MS
          || capturedAtMs > now + MAX_FUTURE_TIMESTAMP_MS
          || !isValidAccuracy(location, "accuracyM")
          || !isValidAccuracy(location, "accuracy")) return null;
      long normalizedCapturedAtMs = TrustedLocationSourcePolicy
          .normalizedCapturedAtMs(source, capturedAtMs, now);
      if (TrustedLocationSourcePolicy.isGpsSource(source)
          && (!hasAccuracy(location) || exceedsGpsAccuracyLimit(location))) return null;
      location.put("lat", latitude);
      location.put("lon", longitude);
      location.put("regionId", regionId);
      location.put("source", explicitArrival ? "arrival" : source);
      location.put("capturedAtMs", normalizedCapturedAtMs);
      return location;
    } catch (JSONException ignored) {
      return null;
    }
  }

  /**
   * An absent or null field passes; otherwise the value must be finite and between 0 and 100,000.
   */
  private boolean isValidAccuracy(JSONObject location, String key) {
    if (!location.has(key) || location.isNull(key)) return true;
    double value = location.optDouble(key, Double.NaN);
    return Double.isFinite(value) && value >= 0d && value <= 100000d;
  }

  private boolean hasAccuracy(JSONObject location) {
    return (location.has("accuracyM") && !location.isNull("accuracyM"))
        || (location.has("accuracy") && !location.isNull("accuracy"));
  }

  /**
   * Either field over 250 m fails, so accuracyM 120 with accuracy 300 is exceeded; an unparsable
   * value defaults to infinity and also fails.
   */
  private boolean exceedsGpsAccuracyLimit(JSONObject location) {
    final double maximumAccuracyMeters = 250d;
    boolean exceeded = false;
    if (location.has("accuracyM") && !location.isNull("accuracyM")) {
      exceeded = location.optDouble("accuracyM", Double.POSITIVE_INFINITY) > maximumAccuracyMeters;
    }
    if (!exceeded && location.has("accuracy") && !location.isNull("accuracy")) {
      exceeded = location.optDouble("accuracy", Double.POSITIVE_INFINITY) > maximumAccuracyMeters;
    }
    return exceeded;
  }

  private String trustedLocationKey(String regionId) {
    return "trusted_location_" + regionId;
  }

  private boolean isSupportedRegion(String value) {
    return value != null && SUPPORTED_REGIONS.contains(value);
  }

  /**
   * Trims, lowercases with the root locale and maps hyphens and spaces to underscores; null
   * becomes empty.
   */
  private String normalizeIdentifier(String value) {
    if (value == null) return "";
    return value.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
  }

  /**
   * Bounding-box test with inclusive edges; for example 46.50, 30.70 lies inside both boxes, while
   * any other id returns false.
   */
  private boolean isCoordinateInsideRegion(String regionId, double latitude, double longitude) {
    if ("odesa_city".equals(regionId)) {
      return latitude >= 46.30d && latitude <= 46.62d && longitude >= 30.55d && longitude <= 30.90d;
    }
    if ("odesa_oblast".equals(regionId)) {
      return latitude >= 45.0532d && latitude <= 48.23329d
          && longitude >= 28.21394d && longitude <= 31.30498d;
    }
    return false;
  }

  /**
   * Maps launch intents to route requests. The two route shortcuts enqueue fixed requests, the
   * continue shortcut only reports usage, and any other action is parsed by ExternalRouteRequest
   * from its data URI, MIME type and, for ACTION_SEND only, the shared text.
   */
  private void handleIncomingIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    String action = intent.getAction();
    if ("ua.renvenix.navigator.shortcut.NEW_ROUTE".equals(action)) {
      reportShortcutUsed("new_route");
      enqueueExternalRouteRequest(buildRouteRequestPayload(
          "new_route",
          null,
          "shortcut_new_route"
      ));
      return;
    }

    if ("ua.renvenix.navigator.shortcut.RENVENIX_OFFICE".equals(action)) {
      reportShortcutUsed("renvenix_office");
      enqueueExternalRouteRequest(buildRouteRequestPayload(
          "destination",
          "46.400000, 30.700000",
          "shortcut_office"
      ));
      return;
    }

    if ("ua.renvenix.navigator.shortcut.CONTINUE_ROUTE".equals(action)) {
      reportShortcutUsed("continue_route");
      return;
    }

    ExternalRouteRequest.parse(
        action,
        intent.getData() == null ? null : intent.getData().toString(),
        intent.getType(),
        Intent.ACTION_SEND.equals(action)
            ? intent.getCharSequenceExtra(Intent.EXTRA_TEXT) == null
            ? null
            : intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
            : null
    ).ifPresent(value -> enqueueExternalRouteRequest(buildRouteRequestPayload(
        "destination",
        value.getDestination(),
        value.getSource().name().toLowerCase(Locale.ROOT)
    )));
  }

  private void consumeHandledIntent() {
    // Swap in a plain MAIN intent once the incoming one has been handled.
    setIntent(new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN));
  }

  /**
   * Each request gets a random requestId used to match the page's acknowledgement and is marked
   * previewOnly. Returns null on a JSON error, which the enqueue step ignores.
   */
  private JSONObject buildRouteRequestPayload(String kind, String destination, String source) {
    JSONObject payload = new JSONObject();
    try {
      payload.put("schemaVersion", 1);
      payload.put("requestId", java.util.UUID.randomUUID().toString());
      payload.put("kind", kind);
      if (destination != null) {
        payload.put("destination", destination);
      }
      payload.put("source", source);
      payload.put("previewOnly", true);
      payload.put("createdAtMs", System.currentTimeMillis());
      return payload;
    } catch (JSONException ignored) {
      return null;
    }
  }

  /**
   * Drops a request equal to one already queued by kind, source and destination, then evicts from
   * the head until fewer than four remain before appending. For example with four distinct
   * requests queued, a fifth evicts the oldest.
   */
  private void enqueueExternalRouteRequest(JSONObject payload) {
    if (payload == null) {
      return;
    }
    String kind = payload.optString("kind", "");
    String source = payload.optString("source", "");
    String destination = payload.optString("destination", "");
    for (JSONObject pending : pendingExternalRouteRequests) {
      if (kind.equals(pending.optString("kind", ""))
          && source.equals(pending.optString("source", ""))
          && destination.equals(pending.optString("destination", ""))) {
        return;
      }
    }
    while (pendingExternalRouteRequests.size() >= MAX_PENDING_EXTERNAL_ROUTE_REQUESTS) {
      pendingExternalRouteRequests.removeFirst();
    }
    pendingExternalRouteRequests.addLast(payload);
    dispatchPendingExternalRouteRequest();
  }

  /**
   * Offers the head request to the page, one at a time. The payload is quoted into a JavaScript
   * string literal and parsed again in the page; U+2028 and U+2029 are escaped because older
   * JavaScript engines treat them as line terminators inside literals. Only a true result from the
   * same page removes the head, matched by requestId, and offers the next; any other result leaves
   * it for a later trigger such as onResume or readiness.
   */
  private void dispatchPendingExternalRouteRequest() {
    if (externalRouteDispatchInFlight || pendingExternalRouteRequests.isEmpty() || webView == null || !webAppReady) return;
    JSONObject payload = pendingExternalRouteRequests.peekFirst();
    if (payload == null) return;
    String requestId = payload.optString("requestId", "");
    String serialized = JSONObject.quote(payload.toString())
        .replace("\u2028", "\\u2028")
        .replace("\u2029", "\\u2029");
    String script = "(()=>{try{return !!(window.onNativeExternalRouteRequest&&"
        + "window.onNativeExternalRouteRequest(JSON.parse(" + serialized + "))===true);"
        + "}catch(_){return false;}})();";
    final long expectedGeneration = webPageGeneration;
    externalRouteDispatchInFlight = true;
    externalRouteDispatchGeneration = expectedGeneration;
    webView.evaluateJavascript(script, value -> {
      if (expectedGeneration != webPageGeneration
          || externalRouteDispatchGeneration != expectedGeneration) return;
      externalRouteDispatchInFlight = false;
      externalRouteDispatchGeneration = -1L;
      if (!"true".equals(value)) return;
      JSONObject current = pendingExternalRouteRequests.peekFirst();
      if (current != null && requestId.equals(current.optString("requestId", ""))) {
        pendingExternalRouteRequests.removeFirst();
      }
      dispatchPendingExternalRouteRequest();
    });
  }

  /**
   * Shortcut intents go through ShortcutTrampolineActivity in a new task.
   */
  private Intent shortcutIntent(String action) {
    return new Intent(this, ShortcutTrampolineActivity.class)
        .setAction(action)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  private void reportShortcutUsed(String id) {
    ShortcutManager manager = getSystemService(ShortcutManager.class);
    if (manager == null) return;
    try { manager.reportShortcutUsed(id); } catch (RuntimeException ignored) {}
  }

  private ShortcutInfo continueRouteShortcut() {
    return new ShortcutInfo.Builder(this, "continue_route")
        .setShortLabel(getString(R.string.shortcut_continue_short))
        .setLongLabel(getString(R.string.shortcut_continue_long))
        .setIcon(Icon.createWithResource(this, R.drawable.ic_shortcut_route))
        .setIntent(shortcutIntent("ua.renvenix.navigator.shortcut.CONTINUE_ROUTE"))
        .build();
  }

  /**
   * setDynamicShortcuts replaces all dynamic shortcuts with this one; disabling removes it by id.
   * Launcher errors are ignored.
   */
  private void syncContinueRouteShortcut(boolean enabled) {
    ShortcutManager manager = getSystemService(ShortcutManager.class);
    if (manager == null) return;
    try {
      if (enabled) {
        manager.setDynamicShortcuts(Collections.singletonList(continueRouteShortcut()));
      } else {
        manager.removeDynamicShortcuts(Collections.singletonList("continue_route"));
      }
    } catch (RuntimeException ignored) {}
  }

  /**
   * Returns false when pinning is unsupported or the request throws; true means the launcher
   * accepted the request, not that the user confirmed it.
   */
  private boolean requestPinnedNewRouteShortcut() {
    ShortcutManager manager = getSystemService(ShortcutManager.class);
    if (manager == null || !manager.isRequestPinShortcutSupported()) {
      return false;
    }

    ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "pinned_new_route")
        .setShortLabel(getString(R.string.shortcut_new_route_short))
        .setLongLabel(getString(R.string.shortcut_new_route_long))
        .setIcon(Icon.createWithResource(this, R.drawable.ic_shortcut_route))
        .setIntent(shortcutIntent("ua.renvenix.navigator.shortcut.NEW_ROUTE"))
        .build();
    try {
      return manager.requestPinShortcut(shortcut, null);
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  private void requestPinnedNewRouteShortcutWithFeedback() {
    boolean supported = requestPinnedNewRouteShortcut();
    Toast.makeText(this, supported
        ? "Підтвердьте додавання ярлика на головний екран."
        : "Цей головний екран не підтримує ярлики. Натисніть і утримуйте іконку застосунку.",
        Toast.LENGTH_LONG
    ).show();
  }

  /**
   * On API 31 and later the open-by-default settings are tried first; otherwise, or when that
   * fails, the app details screen.
   */
  private void openNavigatorDefaultsSettings() {
    Uri packageUri = Uri.parse("package:" + getPackageName());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        startActivity(new Intent(
            Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS,
            packageUri
        ));
        return;
      } catch (ActivityNotFoundException | SecurityException ignored) {
        // Continue with the generally available application details screen.
      }
    }
    try {
      startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri));
    } catch (ActivityNotFoundException | SecurityException ignored) {
      Toast.makeText(
          this,
          "Не вдалося відкрити налаштування застосунку.",
          Toast.LENGTH_LONG
      ).show();
    }
  }

  /**
   * Fires a geo URI with a labelled query so the system shows which app handles such links; a
   * toast reports when none exists.
   */
  private boolean testNavigatorResolver() {
    String label = Uri.encode("46.400000, 30.700000 (Офіс Acme)");
    Intent intent = new Intent(
        Intent.ACTION_VIEW,
        Uri.parse("geo:0,0?q=" + label)
    ).addCategory(Intent.CATEGORY_DEFAULT);
    try {
      startActivity(intent);
      return true;
    } catch (ActivityNotFoundException | SecurityException ignored) {
      Toast.makeText(
          this,
          "На телефоні немає застосунку для цього посилання.",
          Toast.LENGTH_LONG
      ).show();
      return false;
    }
  }

  /**
   * The page decides first: its hook's result arrives asynchronously as a string, and only the
   * literal true means it consumed the press. The callback is dropped if the WebView was replaced
   * meanwhile.
   */
  @Override
  public void onBackPressed() {
    WebView currentWebView = webView;
    if (currentWebView == null) {
      super.onBackPressed();
      return;
    }

    final long expectedGeneration = webViewGenerationGate.current();
    currentWebView.evaluateJavascript(
        "window.onAndroidBack ? window.onAndroidBack() : false",
        value -> {
          if (!isCurrentWebView(currentWebView, expectedGeneration)) return;
          if (!"true".equals(value)) super.onBackPressed();
        }
    );
  }

  /**
   * Results go to the update manager, then the photo manager, and only unclaimed ones reach the
   * superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (appUpdateManager != null && appUpdateManager.handleActivityResult(requestCode, resultCode)) return;
    if (photoLocationManager != null && photoLocationManager.handleActivityResult(requestCode, resultCode, data)) return;
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The new intent may rebuild the WebView first, then it is handled and replaced; the page's
   * return hook is called only when the page is ready.
   */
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

  /**
   * History is reconciled before setup code reads counters, the WebView is resumed only if this
   * class paused it, and the page learns the paused duration. Location restarts when allowed, with
   * a GPS listener from an earlier fine grant removed if only coarse remains; without permission
   * or access, cached readings are dropped. A pending settings step is then finished, or the setup
   * flow continued.
   */
  @Override
  protected void onResume() {
    super.onResume();
    activityResumed = true;
    // Reconcile permission request history before any setup code uses it.
    reconcileRuntimePermissionHistory();
    if (navigatorAuthManager != null) navigatorAuthManager.onResume();
    long pausedMs = -1L;
    if (pausedAtElapsedRealtimeMs >= 0L) {
      pausedMs = Math.max(0L, SystemClock.elapsedRealtime() - pausedAtElapsedRealtimeMs);
      pausedAtElapsedRealtimeMs = -1L;
    }
    if (webView != null) {
      if (webViewExplicitlyPaused) {
        webView.onResume();
        webViewExplicitlyPaused = false;
      }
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
    String pendingPermissionStep = pendingPermissionSettingsStep;
    pendingPermissionSettingsStep = null;
    if ("location".equals(pendingPermissionStep)) {
      boolean granted = hasLocationPermission();
      if (pendingGeoCallback != null && pendingGeoOrigin != null) {
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
      }
      pendingGeoCallback = null;
      pendingGeoOrigin = null;
      if (granted) requestFreshLocation();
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

  /**
   * A trip with a ready service keeps location alive in the background; otherwise listeners stop
   * and the WebView is paused. The page is told first, and any one-shot request is cancelled
   * either way.
   */
  @Override
  protected void onPause() {
    activityResumed = false;
    pausedAtElapsedRealtimeMs = SystemClock.elapsedRealtime();
    cancelCurrentLocationRequest();
    boolean keepLocationAlive = navigationActive && backgroundNavigationServiceReady;
    if (webView != null) {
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

  /**
   * The host generation and UI transaction gate are retired under the lock first, so bridge calls
   * and queued transactions are refused from here on. The trip ends only when
   * ActivityDestroyPolicy says so from the finishing and configuration-change flags, keeping the
   * map pin. Then TTS, managers and the WebView are shut down.
   */
  @Override
  protected void onDestroy() {
    activityResumed = false;
    synchronized (nativeNavigationTransactionLock) {
      webViewGenerationGate.retire(webViewGenerationGate.current());
      navigationUiTransactionGate.retireHost();
    }
    unregisterBackgroundNavigationReceiver();
    if (ActivityDestroyPolicy.shouldTerminateNativeTrip(
        isFinishing(), isChangingConfigurations())) {
      if (navigationActive) endNativeNavigation(false);
      else NavigationForegroundService.stopActiveRoute(this);
    }
    stopLocationUpdates();
    ttsDestroyed = true;
    ttsInitializing = false;
    ttsReady = false;
    offlineVoiceReadiness.cancelTest();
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

  // Opens the voice gate session for openNavigationVoiceSession; called by
  // NavigationVoiceSessionOpener.
  static void openVoiceGateSession(
      MainActivity activity, boolean[] opened, long sessionId, long pageGeneration) {
    opened[0] = activity.navigationVoiceGate.openSession(sessionId, pageGeneration);
  }

  /**
   * Methods annotated with JavascriptInterface are called from the page on a WebView thread, not
   * the UI thread. Each checks its host generation first, and work that touches activity state is
   * posted through runOnUiThreadIfCurrent.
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
     * Checks the generation again when the task runs, since the host can be retired between
     * posting and running.
     */
    private void runOnUiThreadIfCurrent(final Runnable action) {
      runOnUiThread(() -> {
        if (isCurrentDocumentHost()) action.run();
      });
    }

    @JavascriptInterface
    public boolean isNativeApp() {
      return isCurrentDocumentHost();
    }

    /**
     * Current elapsed realtime, as a string for precision, plus wall time and the boot count, in
     * the same units as location payloads.
     */
    @JavascriptInterface
    public String getLocationClockSnapshot() {
      if (!isCurrentDocumentHost()) return "{}";
      // Never expose wall time or live elapsed time from a retired generation.
      JSONObject snapshot = new JSONObject();
      try {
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

    /**
     * Falls back to the cached auth payload, then to an error state, when the manager is missing.
     */
    @JavascriptInterface
    public String getAuthState() {
      if (!isCurrentDocumentHost()) return "{}";
      return navigatorAuthManager != null ? navigatorAuthManager.stateJson()
          : pendingAuthStatusJson != null ? pendingAuthStatusJson
          : authErrorState("Не вдалося перевірити доступ.").toString();
    }

    /**
     * Without a manager these auth calls only resend the current auth state on the UI thread.
     */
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

    /**
     * Both page entry points lead to the same logout.
     */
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

    /**
     * The return value predicts only whether a trip blocks the request; the actual preparation
     * runs later on the UI thread.
     */
    @JavascriptInterface
    public boolean prepareOfflineVoice() {
      if (!isCurrentDocumentHost()) return false;
      runOnUiThreadIfCurrent(MainActivity.this::prepareOfflineVoice);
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

    /**
     * Runs on the calling thread; the tracker accepts only a matching test attempt, and the state
     * is sent only then.
     */
    @JavascriptInterface
    public boolean confirmOfflineVoiceHeard(long attemptId) {
      if (!isCurrentDocumentHost()) return false;
      boolean accepted = offlineVoiceReadiness.confirmHeard(attemptId);
      if (accepted) sendVoiceReadinessState();
      return accepted;
    }

    /**
     * Checks the trip lock and installer availability synchronously so the page gets a real
     * answer, then opens the screen on the UI thread, which checks again.
     */
    @JavascriptInterface
    public boolean openVoiceDataSettings() {
      if (!isCurrentDocumentHost()) return false;
      boolean noActiveDrive =
          !navigationActive
              && (navigatorAuthManager == null || !navigatorAuthManager.hasActiveTripContinuation());
      Intent settings = new Intent("android.speech.tts.engine.INSTALL_TTS_DATA");
      if (!noActiveDrive || settings.resolveActivity(getPackageManager()) == null) return false;
      runOnUiThreadIfCurrent(MainActivity.this::openVoiceDataSettings);
      return true;
    }

    @JavascriptInterface
    public String getSafeDiagnosticsReport(String stateJson) {
      if (!isCurrentDocumentHost()) return "";
      return safeDiagnosticsReport(stateJson);
    }

    @JavascriptInterface
    public boolean copySafeDiagnostics(String stateJson) {
      if (!isCurrentDocumentHost()) return false;
      return MainActivity.this.copySafeDiagnostics(stateJson);
    }

    /**
     * A fixed error state is returned when the photo manager is missing.
     */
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

    /**
     * A fixed signed-out state is returned without the chat manager.
     */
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

    /**
     * Empty map state when the manager is missing; getMapPackState is an alias.
     */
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

    /**
     * Downloads require full access; otherwise the sign-in prompt is shown on the UI thread and
     * false returned. downloadMapPack delegates here.
     */
    @JavascriptInterface
    public boolean installOfflineMap(String regionId) {
      if (!isCurrentDocumentHost()) return false;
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

    /**
     * Normalizes the id before deleting; deleteMapPack delegates here.
     */
    @JavascriptInterface
    public boolean deleteOfflineMap(String regionId) {
      if (!isCurrentDocumentHost()) return false;
      String id = normalizeIdentifier(regionId);
      // Deletion of a loaded region is allowed only for the page's loaded region and only while no
      // navigation is active, so a running trip keeps its map data; the manager decides what that
      // flag permits.
      boolean allowLoadedDelete = !navigationActive && id.equals(loadedMapRegionId);
      return offlineMapManager != null && offlineMapManager.delete(id, allowLoadedDelete);
    }

    @JavascriptInterface
    public boolean deleteMapPack(String regionId) {
      if (!isCurrentDocumentHost()) return false;
      return deleteOfflineMap(regionId);
    }
    /**
     * Accepts a supported, installed region and records the revision the manager serves for it;
     * fails when it serves none.
     */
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

    /**
     * The page's revision is accepted only when it is the one the manager serves for an installed,
     * supported region.
     */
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

    /**
     * Ignored during a trip or for unsupported regions.
     */
    @JavascriptInterface
    public void reportOfflineMapLoadFailure(String regionId) {
      if (!isCurrentDocumentHost()) {
        return;
      }
      final String failedRegionId = normalizeIdentifier(regionId);
      if (navigationActive || !isSupportedRegion(failedRegionId) || offlineMapManager == null) {
        return;
      }
      // A region that this bridge already reported as loaded is not marked as failed.
      if (failedRegionId.equals(loadedMapRegionId)) {
        return;
      }
      offlineMapManager.reportLoadFailure(failedRegionId);
    }

    /**
     * Skipped when the failed pair is exactly the loaded region and revision; a null revision
     * never matches and is reported as empty.
     */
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
      if (failedRegionId.equals(loadedMapRegionId) && revision != null
          && failedRevision.equals(loadedMapRevision)) {
        return;
      }
      offlineMapManager.reportLoadFailure(failedRegionId, failedRevision);
    }

    /**
     * Stale trip pins are released and activation allowed only with no trip and no stored
     * continuation.
     */
    @JavascriptInterface
    public void completeOfflineMapStartup(boolean addressSearchAvailable) {
      if (!isCurrentDocumentHost()) {
        return;
      }
      if ((navigatorAuthManager == null
          || !navigatorAuthManager.hasActiveTripContinuation())
          && !navigationActive && offlineMapManager != null) {
        offlineMapManager.allowActivationAndReleaseStaleTrips();
      }
    }

    /**
     * Starts a trip in one locked transaction. Access is checked before the lock to show a prompt,
     * then rechecked inside with host, gate and installer reservation. The loaded map pair is
     * pinned, and a failed trip start releases the pin. A UI transaction generation is issued, and
     * the native side starts only if it is still current. Returns the receipt, or empty on
     * refusal.
     */
    @JavascriptInterface
    public String startNavigationV2(String destinationJson, String destination) {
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
      // Everything from the recheck to issuing the generation holds the lock, so an installer
      // reservation or host retirement cannot interleave.
      synchronized (nativeNavigationTransactionLock) {
        if (!isCurrentDocumentHost()
            || !navigationUiTransactionGate.canAcceptTransactions()
            || installerLaunchReserved || navigatorAuthManager == null
            || !navigatorAuthManager.mayStartNewTrip()) {
          return "";
        }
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
        if (tripStart == null) {
          offlineMapManager.releaseTrip(regionId);
          return "";
        }
        startedReceipt = tripStart.receiptJson;
        nativeScope = tripStart.scope();
        transactionGeneration = navigationUiTransactionGate.issue(nativeScope);
      }
      // The native UI starts the trip only if this transaction is still the current one.
      runOnUiThread(() ->
          beginNativeNavigationIfCurrent(destination, startedReceipt, nativeScope,
              transactionGeneration));
      return startedReceipt;
    }

    /**
     * Resumes by trip id, or recovers the active trip when the id is blank. The receipt's region
     * and revision must be served and pinnable and become the loaded pair. A receipt whose mode is
     * not live is returned without starting native navigation; a live one issues a transaction as
     * startNavigationV2 does.
     */
    @JavascriptInterface
    public String resumeNavigationV2(
        String tripId, String destinationJson, String destination) {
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
          if (!isSupportedRegion(regionId)
              || !offlineMapManager.isServingRevision(regionId, revision)
              || !offlineMapManager.pinTrip(regionId, revision)) {
            return "";
          }
          loadedMapRegionId = regionId;
          loadedMapRevision = revision;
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
          beginNativeNavigationIfCurrent(destination, resumedReceipt, nativeScope,
              transactionGeneration));
      return resumedReceipt;
    }

    /**
     * The auth manager finishes the trip and the map pin is released inside the lock; the UI then
     * ends native navigation only for that scope and transaction.
     */
    @JavascriptInterface
    public boolean finishNavigationV2(String receiptJson, String destination) {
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
        if (offlineMapManager != null) {
          offlineMapManager.releaseTrip(completion.regionId);
        }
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
    public boolean canRerouteActiveTrip(String receiptJson, String destinationJson) {
      return isCurrentDocumentHost() && navigatorAuthManager != null
          && navigatorAuthManager.mayRerouteActiveTrip(receiptJson, destinationJson);
    }

    /**
     * The payload is validated before the gate; under the session mutation gate its region must be
     * the selected one and its source manual or manual_photo. The auth manager records the
     * correction and receives a callback that commits the location under the region's key.
     */
    @JavascriptInterface
    public boolean saveActiveTripLocationCorrection(String locationJson, String receiptJson,
                            String destinationJson) {
      if (!isCurrentDocumentHost()) return false;
      JSONObject location = validateTrustedLocationPayload(locationJson, false);
      if (location == null) return false;
      final String regionId = location.optString("regionId", "");
      final String source = location.optString("source", "");
      return navigationSessionMutationGate.run(() -> {
        if (!isCurrentDocumentHost() || navigatorAuthManager == null) return false;
        final String selectedRegionId =
            navigationPreferences.getString("selected_region_id", null);
        if (!isSupportedRegion(selectedRegionId)
            || !selectedRegionId.equals(regionId)
            || !TrustedLocationSourcePolicy.isManualSource(source)
            || (!"manual".equals(source)
            && !"manual_photo".equals(source))) {
          return false;
        }
        return navigatorAuthManager.saveActiveTripLocationCorrection(
            receiptJson,
            destinationJson,
            regionId,
            source,
            () -> navigationPreferences.edit()
                .putString(trustedLocationKey(regionId), location.toString())
                .commit());
      });
    }

    /**
     * Both voice getters return -1 for a retired host.
     */
    @JavascriptInterface
    public long getNavigationVoiceGenerationBase() {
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
        String receiptJson, long sessionId, long pageGeneration, String voiceMode) {
      return isCurrentDocumentHost() && MainActivity.this.openNavigationVoiceSession(
          receiptJson, sessionId, pageGeneration, voiceMode);
    }

    /**
     * Conditions are checked on the UI thread when the task runs: an active trip, the current
     * page, and navigator access or the right to finish the trip.
     */
    @JavascriptInterface
    public void speakNavigation(
        String text, long pageGeneration) {
      if (!isCurrentDocumentHost()) return;
      runOnUiThreadIfCurrent(() -> {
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

    /**
     * Runs requestFreshLocation on the UI thread.
     */
    @JavascriptInterface
    public void requestLocation() {
      if (!isCurrentDocumentHost()) return;
      runOnUiThreadIfCurrent(MainActivity.this::requestFreshLocation);
    }

    /**
     * Reads the cached snapshot without touching the platform, so it can answer on the bridge
     * thread.
     */
    @JavascriptInterface
    public String getNavigationPermissionState() {
      if (!isCurrentDocumentHost()) return "{}";
      String state = pendingNavigationPermissionStateJson;
      return state == null ? "{}" : state;
    }

    /**
     * Access is checked synchronously to answer the page; the flow itself starts on the UI thread.
     */
    @JavascriptInterface
    public boolean requestNavigationSetup() {
      if (!isCurrentDocumentHost()) return false;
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

    /**
     * The page's half of the ready handshake; see markJavascriptReady.
     */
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

    /**
     * The pin request is made only while the activity is resumed.
     */
    @JavascriptInterface
    public void pinNewRouteShortcut() {
      if (!isCurrentDocumentHost()) return;
      runOnUiThreadIfCurrent(() -> {
        if (activityResumed) {
          requestPinnedNewRouteShortcutWithFeedback();
        }
      });
    }

    /**
     * Returns an empty bootstrap for a retired host or without full access.
     */
    @JavascriptInterface
    public String getBootstrapState() {
      if (!isCurrentDocumentHost()) {
        return "{\"schemaVersion\":3,\"selectedRegionId\":null,\"trustedLocation\":null}";
      }
      if (navigatorAuthManager == null || !navigatorAuthManager.canUseNavigator()) {
        return "{\"schemaVersion\":3,\"selectedRegionId\":null,\"trustedLocation\":null}";
      }
      return buildBootstrapState();
    }

    /**
     * An empty or blank id clears the selection without an access check; any other value needs
     * full access and a supported id.
     */
    @JavascriptInterface
    public boolean setSelectedRegion(String regionId) {
      if (!isCurrentDocumentHost()) {
        return false;
      }
      if (normalizeIdentifier(regionId).isEmpty()) {
        return navigationPreferences.edit().remove("selected_region_id").commit();
      }
      if (navigatorAuthManager == null || !navigatorAuthManager.canUseNavigator()) {
        return false;
      }
      return persistSelectedRegion(regionId);
    }

    /**
     * Runs under the session mutation gate and rechecks the host inside it; commitArrival differs
     * only in storing source arrival and committing synchronously.
     */
    @JavascriptInterface
    public boolean saveTrustedLocation(String locationJson) {
      if (!isCurrentDocumentHost()) {
        return false;
      }
      return navigationSessionMutationGate.run(() ->
          isCurrentDocumentHost() && hasNavigatorAccessForLocation()
              && persistTrustedLocation(locationJson, false));
    }

    @JavascriptInterface
    public boolean commitArrival(String locationJson) {
      if (!isCurrentDocumentHost()) {
        return false;
      }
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

    /**
     * A blocked attempt is reported to the update manager and shown to the user as a toast;
     * otherwise the manager installs the downloaded update.
     */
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
