package ua.renvenix.navigator;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.json.JSONObject;

public final class MainActivity extends Activity implements LocationListener {
  private static final String APP_ORIGIN = "https://appassets.androidplatform.net";
  private static final String APP_ASSET_PREFIX = APP_ORIGIN + "/assets/";
  private static final String APP_URL = APP_ASSET_PREFIX + "index.html";
  private static final int LOCATION_PERMISSION_REQUEST = 4101;
  private static final int NOTIFICATION_PERMISSION_REQUEST = 4102;
  private static final long LOCATION_FRESHNESS_MARGIN_MS = 10000L;
  private static final long MAX_FUTURE_TIMESTAMP_MS = 86400000L;
  private static final long MAX_LAST_KNOWN_AGE_MS = 120000L;
  private static final int MAX_LOCATION_PAYLOAD_BYTES = 16384;
  private static final long MIN_LOCATION_TIMESTAMP_MS = 1577836800000L;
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
  private static final int MAX_PENDING_EXTERNAL_ROUTE_REQUESTS = 4;

  private static final String RENVENIX_OFFICE_DESTINATION =
      "46.400000, 30.700000";
  static final String ACTION_SHORTCUT_CONTINUE_ROUTE =
      "ua.renvenix.navigator.shortcut.CONTINUE_ROUTE";
  static final String ACTION_SHORTCUT_NEW_ROUTE =
      "ua.renvenix.navigator.shortcut.NEW_ROUTE";
  static final String ACTION_SHORTCUT_RENVENIX_OFFICE =
      "ua.renvenix.navigator.shortcut.RENVENIX_OFFICE";
  private static final String SHORTCUT_CONTINUE_ROUTE_ID = "continue_route";

  private static final String VOICE_TEST_PHRASE =
      "\u041f\u0435\u0440\u0435\u0432\u0456\u0440\u043a\u0430 \u0433\u043e\u043b\u043e\u0441\u0443 RENVENIX. \u042f\u043a\u0449\u043e \u0432\u0438 \u0446\u0435 \u0447\u0443\u0454\u0442\u0435, \u0433\u043e\u043b\u043e\u0441 \u043f\u0440\u0430\u0446\u044e\u0454.";
  private static final String VOICE_TEST_UTTERANCE_PREFIX = "renvenix-voice-test-";
  private static final Set<String> SUPPORTED_REGIONS =
      new HashSet<>(Arrays.asList(new String[] {"odesa_city", "odesa_oblast"}));

  private WebView webView;
  private GeolocationPermissions.Callback pendingGeoCallback;
  private String pendingGeoOrigin;
  private String pendingGpsStatus;
  private boolean pendingGpsLocationIsLastKnown;
  private String pendingTtsText;
  private long pendingTtsGeneration = -1L;
  private String pendingPermissionSettingsStep;
  private String pendingUpdateStatusJson;
  private boolean pendingNavigationContinuationStatic;
  private boolean pendingNavigationPolicyStop;
  private String pendingAuthStatusJson;
  private volatile String pendingChatStatusJson;
  private volatile String pendingPhotoLocationStateJson;
  private volatile String pendingNavigationPermissionStateJson;
  private volatile String pendingOfflineMapStatusJson;
  private TextToSpeech textToSpeech;
  private boolean ttsReady;
  private boolean ttsInitializing;
  private boolean ttsDestroyed;
  private boolean ttsEngineAdvertised;
  private Location pendingGpsLocation;
  private Location pendingApproximateLocation;
  private boolean pendingApproximateLocationIsLastKnown;
  private LocationManager locationManager;
  private Integer androidBootCount;
  private boolean gpsUpdatesRegistered;
  private boolean networkUpdatesRegistered;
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
  private final Object nativeNavigationTransactionLock = new Object();
  private final NavigationSessionMutationGate navigationSessionMutationGate =
      new NavigationSessionMutationGate(nativeNavigationTransactionLock);
  private final NavigationUiTransactionGate navigationUiTransactionGate =
      new NavigationUiTransactionGate();
  private long currentLocationRequestGeneration;
  private CancellationSignal currentLocationCancellationSignal;
  private final Handler locationHandler = new Handler(Looper.getMainLooper());
  private boolean activityResumed;
  private long pausedAtElapsedRealtimeMs = -1L;
  private final ArrayDeque<JSONObject> pendingExternalRouteRequests =
      new ArrayDeque<>();
  private boolean externalRouteDispatchInFlight;
  private long externalRouteDispatchGeneration = -1L;
  private volatile boolean navigationActive;
  private String activeNavigationDestination;
  private volatile String activeNavigationReceiptJson;
  private volatile String activeNavigationTripId;
  private boolean backgroundNavigationServiceReady;
  private boolean backgroundNavigationReceiverRegistered;
  private boolean webViewExplicitlyPaused;
  private volatile long activeNavigationTripGeneration = -1L;
  private boolean locationPermissionRequestInFlight;
  private boolean notificationPermissionRequestInFlight;
  private boolean navigationSetupLocationStepComplete;
  private boolean navigationSetupNotificationStepComplete;
  private boolean navigationPermissionSetupInProgress;
  private boolean installerLaunchReserved;

  private final BroadcastReceiver backgroundNavigationReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null || intent.getAction() == null) {
        return;
      }
      String action = intent.getAction();
      if ("ua.renvenix.navigator.navigation.READY".equals(action)) {
        if (!matchesActiveNavigationScope(intent)) {
          return;
        }
        // If navigation has stopped or location access is gone, the service is told to stop the
        // route rather than left running without a consumer.
        if (navigationActive && hasNavigatorAccessForLocation()) {
          // The service now delivers locations; drop the activity's own listeners.
          backgroundNavigationServiceReady = true;
          stopLocationUpdates();
          sendNavigationPermissionState();
          // While the activity is in the background, a paused WebView cannot run scripts, so it is
          // resumed first and then told it is paused with the service delivering locations.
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
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            location = intent.getParcelableExtra("location", Location.class);
          } else {
            location = (Location) intent.getParcelableExtra("location");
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
        // Blank or missing statuses are ignored; only the two statuses below mean the service can
        // no longer deliver locations.
        if (navigationActive && status != null && !status.trim().isEmpty()) {
          if ("permission-denied".equals(status)
              || "foreground-service-unavailable".equals(status)) {
            backgroundNavigationServiceReady = false;
          }
          sendGpsStatus(status);
          // When the foreground service cannot run and the activity is visible, the activity's own
          // listeners take over location delivery.
          if ("foreground-service-unavailable".equals(status) && activityResumed) {
            startLocationUpdates();
          }
          sendNavigationPermissionState();
        }
        return;
      }
      // Heartbeats only go to the page while the activity is not resumed; if the extra is missing
      // the current elapsed-realtime clock is used instead.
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

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    configureWindow();
    registerBackgroundNavigationReceiver();
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    androidBootCount = readAndroidBootCount();
    navigationPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    // Permission history is reconciled before the first permission state snapshot is built, so
    // that snapshot reflects the reconciled values.
    reconcileRuntimePermissionHistory();
    pendingNavigationPermissionStateJson = navigationPermissionStateJson();
    offlineMapManager = new OfflineMapManager(this, this::sendOfflineMapState);
    pendingOfflineMapStatusJson = offlineMapManager.stateJson();
    // Auth and chat setup may throw; the page then gets an auth error state, and
    // navigatorAuthManager or driverChatManager may stay null, which later code must handle.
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
    photoLocationManager = new PhotoLocationManager(
        this,
        navigatorAuthManager,
        this::sendPhotoLocationState
    );
    pendingPhotoLocationStateJson = photoLocationManager.stateJson();
    // The WebView is created before the update manager and before content is set, and the page is
    // loaded only after every pending state string above has been filled, so the page can receive
    // them once it reports ready.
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
    webView.loadUrl(APP_URL + "?android=1&v=40");
    // The launch intent is handled and then consumed, so it is not processed a second time.
    handleIncomingIntent(getIntent());
    consumeHandledIntent();
    boolean hasContinuedTrip =
        navigatorAuthManager != null && navigatorAuthManager.hasActiveTripContinuation();
    // Without a trip continuation, any foreground route left from an earlier process is stopped;
    // navigatorAuthManager can be null when its setup failed.
    if (!hasContinuedTrip) {
      NavigationForegroundService.stopActiveRoute(this);
    }
    syncContinueRouteShortcut(hasContinuedTrip);
  }

  private boolean matchesActiveNavigationScope(Intent intent) {
    return intent != null
        && activeNavigationTripId != null
        && activeNavigationTripGeneration > 0
        && activeNavigationTripId.equals(intent.getStringExtra("trip_id"))
        && activeNavigationTripGeneration
            == intent.getLongExtra("trip_generation", -1L);
  }

  /**
   * Guarded by a flag so repeated calls do not register the receiver twice.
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
    // Android 13 and later require an explicit exported flag; the receiver is not exported and
    // also requires the internal navigation permission from senders.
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

  private void unregisterBackgroundNavigationReceiver() {
    if (!backgroundNavigationReceiverRegistered) {
      return;
    }
    // Unregistering a receiver that is not registered throws IllegalArgumentException, which is
    // ignored here; the flag is cleared either way.
    try {
      unregisterReceiver(backgroundNavigationReceiver);
    } catch (IllegalArgumentException ignored) {
      // The receiver is already unregistered.
    }
    backgroundNavigationReceiverRegistered = false;
  }

  private void configureWindow() {
    // The title feature must be requested before setContentView, which is why onCreate calls this
    // first.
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

  private void initializeTextToSpeech() {
    // Starts at most once: not after destroy, not while an engine exists, and not while
    // initialization is already running.
    if (ttsDestroyed || ttsReady || ttsInitializing || textToSpeech != null) {
      return;
    }
    if (!offlineVoiceReadiness.beginInitialization()) {
      return;
    }
    ttsInitializing = true;
    // Records whether any TTS engine service is installed, so a failed initialization can be
    // reported as either no engine or a broken engine.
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

  private void finishTextToSpeechInitialization(int status) {
    if (ttsDestroyed) {
      return;
    }
    // The engine reference is read before the initializing flag is cleared; a null engine means it
    // was released during initialization.
    TextToSpeech speech = textToSpeech;
    ttsInitializing = false;
    if (speech == null) {
      return;
    }
    // A failed engine is shut down and dropped, which lets initializeTextToSpeech try again later.
    if (status != TextToSpeech.SUCCESS) {
      speech.shutdown();
      textToSpeech = null;
      ttsReady = false;
      offlineVoiceReadiness.onInitializationResult(ttsEngineAdvertised, false);
      sendVoiceReadinessState();
      return;
    }

    // Success here proves an engine exists, whatever the earlier package query returned.
    offlineVoiceReadiness.onInitializationResult(true, true);
    configureOfflineVoice(speech);
  }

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

      // LANG_MISSING_DATA and LANG_NOT_SUPPORTED are the failure results; other results, including
      // a country or variant fallback, count as available.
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
          // A voice counts as installed unless its feature set contains the not-installed flag;
          // voices with no feature set are treated as installed.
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
    // The result is the name of the local voice to use, or an empty string when none qualifies.
    // Passing voices != null lets the gate tell an empty inventory from a failed enumeration.
    String localName = offlineVoiceReadiness.applyVoiceInventory(
        languageAvailable,
        voices != null,
        candidates
    );
    boolean voiceSelected = false;
    // The voice is found again by name in the same set, since the gate returns a name and not a
    // Voice.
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

    // Speech is ready only when the chosen voice was actually set and the gate reports offline
    // readiness; otherwise queued text is dropped instead of spoken by another voice.
    ttsReady = voiceSelected && offlineVoiceReadiness.snapshot().offlineReady;
    if (!ttsReady) {
      pendingTtsText = null;
      pendingTtsGeneration = -1L;
      sendVoiceReadinessState();
      return;
    }

    sendVoiceReadinessState();
    // Queued text is taken and cleared before speaking, so it is spoken at most once and keeps its
    // original generation.
    String textToSpeak = pendingTtsText;
    long generation = pendingTtsGeneration;
    pendingTtsText = null;
    pendingTtsGeneration = -1L;

    if (textToSpeak != null && !textToSpeak.trim().isEmpty()) {
      speakNavigation(textToSpeak, generation);
    }
  }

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
}
