package ua.renvenix.navigator;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.GeolocationPermissions;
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
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity implements LocationListener {
    private LocationManager locationManager;
    private WebView webView;
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;
    private boolean webPageReady;
    private boolean webAppReady;
    private boolean javascriptReadyRequested;
    private boolean webViewExplicitlyPaused;
    private boolean externalRouteDispatchInFlight;
    private boolean navigationPermissionSetupInProgress;
    private boolean navigationSetupLocationStepComplete;
    private boolean navigationSetupNotificationStepComplete;
    private SharedPreferences navigationPreferences;
    private OfflineMapManager offlineMapManager;
    private volatile String loadedMapRegionId;
    private volatile String loadedMapRevision;
    private volatile long webPageGeneration;
    private volatile String pendingNavigationPermissionStateJson;
    private final NavigationVoiceGate navigationVoiceGate = new NavigationVoiceGate();
    private final WebViewGenerationGate webViewGenerationGate = new WebViewGenerationGate();
    private final WebViewRecoveryPolicy webViewRecoveryPolicy = new WebViewRecoveryPolicy();
    private long externalRouteDispatchGeneration = -1L;

    private WebView createWebView() {
        long hostGeneration = webViewGenerationGate.openNext();
        final WebView view = new WebView(this);
        view.setBackgroundColor(Color.rgb(6, 8, 13));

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

        view.addJavascriptInterface(new AndroidBridge(hostGeneration), "AndroidBridge");

        // Stay inside the app and resolve only local /assets paths.
        view.setWebViewClient(new WebViewClient() {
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
                if (!isCurrentWebView(sourceView, hostGeneration)) return true;
                String url = request.getUrl().toString();
                return !url.startsWith("https://appassets.androidplatform.net/assets/");
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView sourceView,
                    WebResourceRequest request) {
                if (!isCurrentWebView(sourceView, hostGeneration)) return null;
                return openBundledAsset(request);
            }

            @Override
            public void onPageFinished(WebView sourceView, String url) {
                super.onPageFinished(sourceView, url);
                if (!isCurrentWebView(sourceView, hostGeneration)) return;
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

            @Override
            public boolean onRenderProcessGone(WebView sourceView, RenderProcessGoneDetail detail) {
                return recoverWebViewAfterRendererExit(sourceView, hostGeneration);
            }
        });

        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback callback) {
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

    private boolean isCurrentWebView(WebView view, long hostGeneration) {
        return view != null && view == webView
            && webViewGenerationGate.isCurrent(hostGeneration);
    }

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

        String assetPath = Uri.decode(uri.getEncodedPath().substring("/assets/".length()));
        if (assetPath.isEmpty() || assetPath.startsWith("/") || assetPath.contains("..")
            || assetPath.contains("\\") || assetPath.indexOf(0) >= 0) {
            return bundledError(403, "Forbidden");
        }
        try {
            return new WebResourceResponse(mimeTypeFor(assetPath), encodingFor(assetPath),
                200, "OK", Collections.singletonMap("Cache-Control", "no-store"),
                getAssets().open(assetPath, AssetManager.ACCESS_STREAMING));
        } catch (IOException missingAsset) {
            return bundledError(404, "Not Found");
        }
    }

    private static WebResourceResponse bundledError(int statusCode, String reason) {
        return new WebResourceResponse("text/plain", StandardCharsets.UTF_8.name(),
            statusCode, reason, Collections.singletonMap("Cache-Control", "no-store"),
            new ByteArrayInputStream(reason.getBytes(StandardCharsets.UTF_8)));
    }

    private static String encodingFor(String assetPath) {
        String path = assetPath.toLowerCase(Locale.ROOT);
        return path.endsWith(".vnp") || path.endsWith(".bin")
            ? null : StandardCharsets.UTF_8.name();
    }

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

    private int permissionRequestCount(String key) {
        if (navigationPreferences == null) return 0;
        return Math.max(0, navigationPreferences.getInt(key, 0));
    }

    private void recordPermissionRequest(String key) {
        if (navigationPreferences == null) return;
        int count = permissionRequestCount(key);
        navigationPreferences.edit()
            .putInt(key, count != Integer.MAX_VALUE ? count + 1 : count).apply();
    }

    private void reconcileRuntimePermissionHistory() {
        if (navigationPreferences == null) return;

        boolean liveLocationGranted = hasLocationPermission();
        boolean liveNotificationRequired = Build.VERSION.SDK_INT >= 33;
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

    private String currentLocationPermissionState() {
        boolean rationaleShown = shouldShowRequestPermissionRationale(
            Manifest.permission.ACCESS_FINE_LOCATION) ||
            shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
        return NavigationPermissionPolicy.locationState(hasFineLocationPermission(),
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED,
            permissionRequestCount("location_permission_request_count"), rationaleShown);
    }

    private boolean areNotificationsEnabled() {
        NotificationManager manager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        NotificationChannel channel = manager.getNotificationChannel("active_navigation");
        // A channel that does not exist yet does not block notifications.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    private String currentNotificationPermissionState() {
        boolean permissionGranted = Build.VERSION.SDK_INT < 33
            || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        boolean rationaleShown = Build.VERSION.SDK_INT >= 33 && shouldShowRequestPermissionRationale(
            Manifest.permission.POST_NOTIFICATIONS);
        return NavigationPermissionPolicy.notificationState(Build.VERSION.SDK_INT,
            permissionGranted, areNotificationsEnabled(),
            permissionRequestCount("notification_permission_request_count"), rationaleShown);
    }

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
            state.put("notificationPermissionRequired", Build.VERSION.SDK_INT >= 33);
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
}
