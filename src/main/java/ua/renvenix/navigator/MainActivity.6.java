package ua.renvenix.navigator;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Toast;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity implements LocationListener {

    private static final Set<String> SUPPORTED_REGIONS = new HashSet<>(Arrays.asList("odesa_city", "odesa_oblast"));

    private WebView webView;
    private SharedPreferences navigationPreferences;
    private NavigatorAuthManager navigatorAuthManager;
    private OfflineMapManager offlineMapManager;
    private volatile String loadedMapRegionId;
    private volatile String loadedMapRevision;
    private volatile boolean navigationActive;
    private volatile long webPageGeneration;
    private final OfflineVoiceReadiness offlineVoiceReadiness = new OfflineVoiceReadiness();
    private final WebViewGenerationGate webViewGenerationGate = new WebViewGenerationGate();
    private boolean webAppReady;

    private final ArrayDeque<JSONObject> pendingExternalRouteRequests = new ArrayDeque<>();
    private boolean externalRouteDispatchInFlight;
    private long externalRouteDispatchGeneration = -1L;

    /**
     * Builds the text copied by the diagnostics action. State from the page is reduced to a few
     * whitelisted, bounded fields, so raw coordinates or other page data never reach the report.
     */
    private String safeDiagnosticsReport(String stateJson) {
        java.util.Map<String, Object> fields = new java.util.HashMap<>();
        fields.put("versionName", "0.25.3-owner.1");
        fields.put("versionCode", 40);
        fields.put("buildType", "owner_release");
        java.lang.String regionId = loadedMapRegionId;
        // Falls back to the stored selection when no supported region is loaded. regionId may
        // still end up empty, and servingRevision is then reported as null.
        if (!isSupportedRegion(regionId) && navigationPreferences != null) {
            regionId = navigationPreferences.getString("selected_region_id", "");
        }
        fields.put("regionId", regionId);
        fields.put("loadedRevision", loadedMapRevision);
        fields.put("servingRevision", offlineMapManager == null || !isSupportedRegion(regionId)
                ? null : offlineMapManager.servingRevision(regionId));
        fields.put("internetState", validatedInternetState());
        org.json.JSONObject state;
        try {
            // Input longer than 4096 characters, or null input, is treated as an empty object. The
            // fields below then fall back to their defaults instead of being parsed.
            state = stateJson == null || stateJson.length() > 4096 ? new org.json.JSONObject() : new org.json.JSONObject(stateJson);
            if (state.has("gpsPresent")) {
                fields.put("gpsPresent", state.optBoolean("gpsPresent"));
            }
            if (state.has("gpsAgeSeconds")) {
                long age = state.optLong("gpsAgeSeconds", -1L);
                // Negative or missing ages are left out of the report. Larger ages are capped at
                // one day, so for example 100000 is reported as 86400.
                if (age >= 0L) fields.put("gpsAgeSeconds", Math.min(86400L, age));
            }
            fields.put("gpsQuality", state.optString("gpsQuality", "unavailable"));
        } catch (org.json.JSONException ignored) {
            fields.put("gpsQuality", "unavailable");
        }
        org.json.JSONObject accessJson;
        try { accessJson = new org.json.JSONObject(navigatorAuthManager == null ? "{}" : navigatorAuthManager.stateJson()); }
        catch (org.json.JSONException ignored) { accessJson = new org.json.JSONObject(); }
        fields.put("accessState", accessJson.optString("status", "unknown"));
        fields.put("mayStartNewTrip", accessJson.optBoolean("mayStartNewTrip", false));
        fields.put("mayFinishActiveTrip", accessJson.optBoolean("mayFinishActiveTrip", false));
        java.lang.String continuationState = accessJson.optJSONObject("continuation") == null
                ? "none" : accessJson.optJSONObject("continuation").optString("state", "none");
        // A "live" continuation is reported as "valid" only while canNavigate is true, and as
        // "local_expiry" otherwise. Any unknown state collapses to "none".
        fields.put("continuationState", "live".equals(continuationState)
                ? (accessJson.optBoolean("canNavigate", false) ? "valid" : "local_expiry")
                : "static_only".equals(continuationState) ? "static_only" : "none");
        fields.put("activeTripState", "none".equals(continuationState) ? "none"
                : "static_only".equals(continuationState) ? "static_only" : navigationActive ? "active" : "continuing");
        OfflineVoiceReadiness.Snapshot voice = offlineVoiceReadiness.snapshot();
        fields.put("voiceEngineState", voice.engine.name().toLowerCase(java.util.Locale.ROOT));
        fields.put("voiceLocaleState", voice.locale.name().toLowerCase(java.util.Locale.ROOT));
        fields.put("voiceState", voice.voice.name().toLowerCase(java.util.Locale.ROOT));
        fields.put("voiceTestState", voice.test.name().toLowerCase(java.util.Locale.ROOT));
        return SafeDiagnosticsReport.build(fields);
    }

    private String validatedInternetState() {
        android.net.ConnectivityManager manager = getSystemService(android.net.ConnectivityManager.class);
        if (manager == null) return "unknown";
        try {
            android.net.Network network = manager.getActiveNetwork();
            android.net.NetworkCapabilities capabilities = network == null
                    ? null : manager.getNetworkCapabilities(network);
            if (capabilities == null) return "offline";
            // Reports online only when the network is both internet-capable and validated. A
            // captive portal or an unvalidated connection is reported as offline.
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

    private String buildBootstrapState() {
        JSONObject state = new JSONObject();
        try {
            state.put("schemaVersion", 3);
            String regionId = navigationPreferences.getString("selected_region_id", null);
            state.put("selectedRegionId", isSupportedRegion(regionId) ? regionId : JSONObject.NULL);
            String payload = isSupportedRegion(regionId)
                    ? navigationPreferences.getString(trustedLocationKey(regionId), null)
                    : null;
            // A stored trusted location that no longer validates (for example, its region bounds
            // or source rules changed) is deleted, and the page receives null instead.
            JSONObject trusted = validateTrustedLocationPayload(payload, false);
            if (trusted == null) {
                if (payload != null) navigationPreferences.edit().remove(trustedLocationKey(regionId)).apply();
                state.put("trustedLocation", JSONObject.NULL);
            } else {
                state.put("trustedLocation", trusted);
            }
        } catch (JSONException ignored) {
            // Hand-written fallback with the same shape as the normal result, so the page always
            // receives schemaVersion 3.
            return "{\"schemaVersion\":3,\"selectedRegionId\":null,\"trustedLocation\":null}";
        }
        return state.toString();
    }

    private boolean persistSelectedRegion(String value) {
        String regionId = normalizeIdentifier(value);
        if (!isSupportedRegion(regionId)) return false;
        return navigationPreferences.edit().putString("selected_region_id", regionId).commit();
    }

    private boolean persistTrustedLocation(String payload, boolean explicitArrival) {
        JSONObject sanitized = validateTrustedLocationPayload(payload, explicitArrival);
        if (sanitized == null) return false;
        String selectedRegionId = navigationPreferences.getString("selected_region_id", null);
        String regionId = sanitized.optString("regionId", "");
        // A location is stored only for the currently selected region. A payload for any other
        // region is rejected even if it is otherwise valid.
        if (!isSupportedRegion(selectedRegionId) || !selectedRegionId.equals(regionId)) {
            return false;
        }
        SharedPreferences.Editor editor = navigationPreferences.edit()
                .putString(trustedLocationKey(regionId), sanitized.toString());
        // An explicit arrival is written synchronously with commit, so the caller learns whether
        // it persisted. Other updates use apply and report success before the disk write finishes.
        if (explicitArrival) return editor.commit();
        editor.apply();
        return true;
    }

    private JSONObject validateTrustedLocationPayload(String payload, boolean explicitArrival) {
        // Empty input and payloads over 16384 UTF-8 bytes are rejected before parsing. The size is
        // measured in bytes, so multi-byte text reaches the limit with fewer characters.
        if (payload == null || payload.trim().isEmpty()
                || payload.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 16384) return null;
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
                    || capturedAtMs < 1577836800000L
                    || capturedAtMs > now + 86400000L
                    || !isValidAccuracy(location, "accuracyM")
                    || !isValidAccuracy(location, "accuracy")) return null;
            // The stored capture time may differ from the supplied one, because the source policy
            // adjusts it relative to the current time.
            long normalizedCapturedAtMs = TrustedLocationSourcePolicy
                    .normalizedCapturedAtMs(source, capturedAtMs, now);
            // GPS fixes must carry an accuracy value of at most 250 m. Sources other than GPS may
            // omit accuracy entirely.
            if (TrustedLocationSourcePolicy.isGpsSource(source)
                    && (!hasAccuracy(location) || exceedsGpsAccuracyLimit(location))) return null;
            location.put("lat", latitude);
            location.put("lon", longitude);
            location.put("regionId", regionId);
            // An explicit arrival overwrites the source, so the stored record is marked "arrival"
            // whatever the page sent.
            location.put("source", explicitArrival ? "arrival" : source);
            location.put("capturedAtMs", normalizedCapturedAtMs);
            return location;
        } catch (JSONException ignored) {
            return null;
        }
    }

    private boolean isValidAccuracy(JSONObject location, String key) {
        // A missing or null key counts as valid here. Whether accuracy is required at all is
        // decided separately.
        if (!location.has(key) || location.isNull(key)) return true;
        double value = location.optDouble(key, Double.NaN);
        return Double.isFinite(value) && value >= 0d && value <= 100000d;
    }

    private boolean hasAccuracy(JSONObject location) {
        return (location.has("accuracyM") && !location.isNull("accuracyM"))
                || (location.has("accuracy") && !location.isNull("accuracy"));
    }

    private boolean exceedsGpsAccuracyLimit(JSONObject location) {
        final double maximumAccuracyMeters = 250d;
        boolean exceeded = false;
        if (location.has("accuracyM") && !location.isNull("accuracyM")) {
            // When both keys are present, exceeding the limit in either one rejects the fix.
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

    private String normalizeIdentifier(String value) {
        if (value == null) return "";
        // Normalises input such as " Odesa-City " to "odesa_city" before the region lookup. null
        // becomes "", which matches no region.
        return value.trim().toLowerCase(java.util.Locale.ROOT).replace('-', '_').replace(' ', '_');
    }

    /**
     * Plain latitude/longitude bounding boxes. Points inside a box but outside the real boundary
     * are still accepted.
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

        // The continue shortcut only records the usage. Opening the activity is enough, and no
        // route request is queued.
        if ("ua.renvenix.navigator.shortcut.CONTINUE_ROUTE".equals(action)) {
            reportShortcutUsed("continue_route");
            return;
        }

        // Intents that are not shortcuts go through the generic parser. EXTRA_TEXT is read only
        // for ACTION_SEND, so text extras on other actions are ignored.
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
     * Every request is preview-only and gets a fresh requestId, which the dispatcher uses to match
     * the page's acknowledgement. Returns null on a JSON error, and the enqueue step then skips
     * it.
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

    private void enqueueExternalRouteRequest(JSONObject payload) {
        if (payload == null) {
            return;
        }
        String kind = payload.optString("kind", "");
        String source = payload.optString("source", "");
        String destination = payload.optString("destination", "");
        // Duplicate requests with the same kind, source and destination are ignored while one is
        // still pending. requestId and createdAtMs are left out of the comparison, so repeated
        // taps on the same shortcut collapse into one.
        for (JSONObject pending : pendingExternalRouteRequests) {
            if (kind.equals(pending.optString("kind", ""))
                    && source.equals(pending.optString("source", ""))
                    && destination.equals(pending.optString("destination", ""))) {
                return;
            }
        }
        // The queue holds at most four requests. The oldest are dropped first, so the most recent
        // intent always gets in.
        while (pendingExternalRouteRequests.size() >= 4) {
            pendingExternalRouteRequests.removeFirst();
        }
        pendingExternalRouteRequests.addLast(payload);
        dispatchPendingExternalRouteRequest();
    }

    private void dispatchPendingExternalRouteRequest() {
        // Only one evaluation is outstanding at a time, and nothing is sent until the web app has
        // reported ready. Queued requests wait here and are retried when dispatch is called again.
        if (externalRouteDispatchInFlight || pendingExternalRouteRequests.isEmpty() || webView == null || !webAppReady) return;
        JSONObject payload = pendingExternalRouteRequests.peekFirst();
        if (payload == null) return;
        String requestId = payload.optString("requestId", "");
        // The payload is embedded as a quoted JavaScript string literal and then parsed, not
        // inlined as code. U+2028 and U+2029 are escaped as well, because JSON allows them raw but
        // older JavaScript string literals do not.
        String serialized = JSONObject.quote(payload.toString())
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
        // The page handler must return exactly true to acknowledge the request. A missing handler
        // or any exception inside it yields false.
        String script = "(()=>{try{return !!(window.onNativeExternalRouteRequest&&"
                + "window.onNativeExternalRouteRequest(JSON.parse(" + serialized + "))===true);"
                + "}catch(_){return false;}})();";
        final long expectedGeneration = webPageGeneration;
        externalRouteDispatchInFlight = true;
        externalRouteDispatchGeneration = expectedGeneration;
        // The callback runs later on the main thread. If the page was reloaded meanwhile
        // (webPageGeneration changed) or a newer dispatch took over the in-flight slot, it returns
        // without touching queue state, so a stale answer cannot pop or retry a request that
        // belongs to the new page.
        webView.evaluateJavascript(script, value -> {
            if (expectedGeneration != webPageGeneration
                    || externalRouteDispatchGeneration != expectedGeneration) return;
            externalRouteDispatchInFlight = false;
            externalRouteDispatchGeneration = -1L;
            // Anything other than the literal "true", including "false", "null" or a thrown error
            // turned into false by the script, leaves the request at the head of the queue. It is
            // retried on the next dispatch instead of being dropped.
            if (!"true".equals(value)) return;
            JSONObject current = pendingExternalRouteRequests.peekFirst();
            // The head is removed only if it is still the request that was sent. If the queue was
            // trimmed or reordered while the script ran, a different request is not discarded by
            // mistake.
            if (current != null && requestId.equals(current.optString("requestId", ""))) {
                pendingExternalRouteRequests.removeFirst();
            }
            dispatchPendingExternalRouteRequest();
        });
    }

    private Intent shortcutIntent(String action) {
        // Shortcuts open the trampoline activity in a new task rather than this activity directly.
        return new Intent(this, ShortcutTrampolineActivity.class)
                .setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void reportShortcutUsed(String id) {
        ShortcutManager manager = getSystemService(ShortcutManager.class);
        if (manager == null) return;
        // Usage reporting only affects launcher ranking, so failures are ignored.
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

    private void syncContinueRouteShortcut(boolean enabled) {
        ShortcutManager manager = getSystemService(ShortcutManager.class);
        if (manager == null) return;
        try {
            if (enabled) {
                // setDynamicShortcuts replaces every dynamic shortcut, so continue_route is the
                // only one left after this call.
                manager.setDynamicShortcuts(Collections.singletonList(continueRouteShortcut()));
            } else {
                manager.removeDynamicShortcuts(Collections.singletonList("continue_route"));
            }
        } catch (RuntimeException ignored) {}
    }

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

    private void openNavigatorDefaultsSettings() {
        Uri packageUri = Uri.parse("package:" + getPackageName());
        // The open-by-default screen exists only from Android 12 (S). On earlier versions, or if
        // it cannot be opened, the general app details screen is used instead.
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

    private boolean testNavigatorResolver() {
        // geo:0,0 with a q label asks a handler to resolve the coordinates in the label. This
        // checks whether any app on the device accepts such links.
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

    @Override
    public void onBackPressed() {
        WebView currentWebView = webView;
        if (currentWebView == null) {
            super.onBackPressed();
            return;
        }

        // The generation is captured before the asynchronous call. If the WebView was replaced
        // before the answer arrives, the result is dropped and the default back action does not
        // run twice.
        final long expectedGeneration = webViewGenerationGate.current();
        currentWebView.evaluateJavascript(
                "window.onAndroidBack ? window.onAndroidBack() : false",
                value -> {
                    if (!isCurrentWebView(currentWebView, expectedGeneration)) return;
                    // The default back action runs unless the page explicitly handled the press by
                    // returning true.
                    if (!"true".equals(value)) super.onBackPressed();
                }
        );
    }

}
