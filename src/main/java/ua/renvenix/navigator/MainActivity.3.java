package ua.renvenix.navigator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;
import java.util.List;

public final class MainActivity extends Activity implements LocationListener {
    private static final int LOCATION_PERMISSION_REQUEST = 4101;

    private static final int MAX_LOCATION_AGE_MS = 120000;

    private static final long ACTIVE_GPS_MIN_TIME_MS = 1000;

    private static final long ACTIVE_NETWORK_MIN_TIME_MS = 2000;

    private static final float ACTIVE_MIN_DISTANCE_M = 0f;

    private static final long CURRENT_LOCATION_TIMEOUT_MS = 14000;

    private static final int NOTIFICATION_PERMISSION_REQUEST = 4102;

    private static final String PREF_LOCATION_REQUEST_COUNT = "location_permission_request_count";

    private boolean locationPermissionRequestInFlight = false;

    private boolean notificationPermissionRequestInFlight = false;

    private boolean navigationPermissionSetupInProgress = false;

    private boolean navigationSetupLocationStepComplete = false;

    private boolean navigationSetupNotificationStepComplete = false;

    private String pendingPermissionSettingsStep = null;

    private volatile boolean navigationActive = false;

    private volatile String activeNavigationTripId = null;

    private volatile long activeNavigationTripGeneration = -1L;

    private String activeNavigationDestination = null;

    private boolean activityResumed;

    private boolean backgroundNavigationServiceReady;

    private NavigatorAuthManager navigatorAuthManager;

    private boolean gpsUpdatesRegistered = false;

    private boolean networkUpdatesRegistered = false;

    private LocationManager locationManager;

    private CancellationSignal currentLocationCancellationSignal;

    private long currentLocationRequestGeneration = 0;

    private final Handler locationHandler = new Handler(Looper.getMainLooper());

    /**
     * Drives the setup as a state machine: location first, then notifications, one system dialog
     * at a time. Each completion handler calls back in here, and the state is reported once only
     * after both steps are marked complete.
     */
    private void continueNavigationPermissionSetup() {
        if (!navigationPermissionSetupInProgress) return;
        // A permission dialog is still open; its result callback will resume the sequence, so
        // starting another request now would stack dialogs.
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

    private void completeLocationSetupStep() {
        navigationSetupLocationStepComplete = true;
        if (navigationPermissionSetupInProgress) {
            continueNavigationPermissionSetup();
        } else {
            sendNavigationPermissionState();
        }
    }

    /**
     * Declining location ends the whole setup, so the notification step is not asked when location
     * was refused.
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
     * The step name is kept so the flow can resume after the user returns from settings. If no
     * settings screen exists, the step is marked complete rather than leaving the setup stuck; a
     * null step clears the pending value without completing anything.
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
     * Falls back to the app details screen when the per-app notification settings screen cannot be
     * opened.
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

    private void openBatteryOptimizationSettings() {
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            openApplicationDetailsSettings(null);
        }
    }

    /**
     * Returns true only when the foreground service already holds a session for this trip and has
     * reported ready; the Activity then stops its own updates so the two do not both listen. In
     * every other case it returns false and the caller keeps its own updates running. A new
     * service is only started while the Activity is in the foreground.
     */
    private boolean ensureBackgroundNavigationService() {
        if (!navigationActive || !hasLocationPermission()) return false;
        if (NavigationForegroundService.hasActiveRouteSession(
                this,
                activeNavigationTripId,
                activeNavigationTripGeneration
        )) {
            // A fresh fix is requested only while the Activity is visible, so background calls do
            // not trigger extra location work.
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
     * During navigation, updates stay off while the Activity is in the background unless the
     * service has taken over; outside navigation the Activity always runs its own updates.
     */
    private void startLocationForCurrentState() {
        if (navigationActive && ensureBackgroundNavigationService()) return;
        if (navigationActive && !activityResumed) return;
        startLocationUpdates();
    }

    private void requestNavigationNotificationPermission() {
        String state = currentNotificationPermissionState();
        if ("granted".equals(state) || "not_required".equals(state)) {
            completeNotificationSetupStep();
            return;
        }
        // Dialogs and system permission prompts need a resumed Activity; when it is not resumed
        // the call returns without completing the step, so setup waits for a later call.
        if (!activityResumed || notificationPermissionRequestInFlight) return;
        if ("disabled".equals(state)) {
            // Outside the guided setup only a toast is shown; inside it a dialog lets the user
            // skip or open settings, and either choice moves the setup forward.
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
        // Below Android 13 there is no runtime notification permission, so the step is done.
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
     * Location stays allowed for a user who can no longer start navigation, but only to finish a
     * trip that is already active.
     */
    private boolean hasNavigatorAccessForLocation() {
        return navigatorAuthManager != null &&
                (navigatorAuthManager.canUseNavigator() ||
                        (navigationActive && navigatorAuthManager.mayFinishActiveTrip()));
    }

    private boolean requireNavigatorAccess(String message) {
        if (navigatorAuthManager != null && navigatorAuthManager.canUseNavigator()) {
            return true;
        }
        stopLocationUpdates();
        sendCurrentAuthState();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return false;
    }

    private void requestLocationPermission() {
        // Without navigator access the setup is abandoned and both auth and permission state are
        // reported, so the setup does not stay marked as in progress.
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
        String firstPermission = Manifest.permission.ACCESS_FINE_LOCATION;
        String secondPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
        boolean rationale = shouldShowRequestPermissionRationale(firstPermission) ||
                shouldShowRequestPermissionRationale(secondPermission);

        // When the system dialog can no longer help, send the user to the app settings.
        boolean permanentlyDenied = NavigationPermissionPolicy.shouldOpenLocationSettings(
                fine,
                coarse,
                permissionRequestCount(PREF_LOCATION_REQUEST_COUNT),
                rationale
        );

        // Permission can no longer be requested through the system dialog here, so only the
        // settings route is offered.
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

    private void launchLocationPermissionRequest() {
        if (locationPermissionRequestInFlight || !activityResumed) return;
        locationPermissionRequestInFlight = true;
        // Both fine and coarse are requested together, so the user can grant approximate location
        // instead of refusing everything.
        requestPermissions(
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                LOCATION_PERMISSION_REQUEST
        );
    }

    private void startLocationUpdates() {
        if (!hasNavigatorAccessForLocation() || !hasLocationPermission() || locationManager == null) {
            return;
        }
        // Registering here as well would duplicate the service's location updates.
        if (navigationActive && NavigationForegroundService.hasActiveRouteSession(this)) {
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

        // GPS needs fine permission; network updates run with coarse alone. The registered flags
        // stop repeated calls from adding duplicate registrations.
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
                // A provider that rejects the request stays unregistered so a later call retries
                // it.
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

        Location networkLocation = networkEnabled
                ? getFreshLastKnownLocation(providers, LocationManager.NETWORK_PROVIDER)
                : null;
        Location gpsLocation = gpsEnabled && hasFineLocationPermission()
                ? getFreshLastKnownLocation(providers, LocationManager.GPS_PROVIDER)
                : null;

        // Store recent last-known fixes as pending, then replay the best one.
        if (gpsLocation != null) {
            // GPS is stored before network. Both are passed as pending and the best one is
            // replayed, so a cached fix shows on screen before the first live update.
            rememberPendingLocation(gpsLocation, true);
        }
        if (networkLocation != null) {
            rememberPendingLocation(networkLocation, true);
        }
        replayBestPendingLocation();
        refreshGpsAvailabilityStatus();
    }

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
            // GPS is preferred when fine permission is granted and the provider is enabled,
            // otherwise network; when neither is usable, no one-shot request is made.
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
                    // Only one getCurrentLocation request is kept at a time; starting a new one
                    // cancels the previous one.
                    cancelCurrentLocationRequest();
                    long generation = currentLocationRequestGeneration;
                    CancellationSignal signal = new CancellationSignal();
                    currentLocationCancellationSignal = signal;
                    locationManager.getCurrentLocation(provider, signal, getMainExecutor(), location -> {
                        // Both the result callback and the timeout act only while the generation
                        // captured here still matches; any later cancel or new request bumps the
                        // counter, so a late callback from an older request is dropped instead of
                        // emitting a stale fix.
                        if (generation != currentLocationRequestGeneration ||
                                signal.isCanceled()) return;
                        currentLocationCancellationSignal = null;
                        if (location != null) {
                            emitLocation(location, false);
                        }
                    });
                    // The timeout cancels only the request it started: if the signal was replaced
                    // or the generation moved on, it does nothing. On expiry it also bumps the
                    // generation so a callback that races the cancel is ignored.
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
                // getCurrentLocation needs Android 11, so older devices only replay the cached
                // pending fix.
                replayBestPendingLocation();
            }
        } catch (SecurityException error) {
            sendGpsStatus("permission-denied");
        } catch (IllegalArgumentException error) {
            sendGpsStatus("unavailable");
        }
    }

    /**
     * Clearing both flags lets the next startLocationUpdates register again from scratch.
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

    private void cancelCurrentLocationRequest() {
        // Bumping the generation first invalidates any callback or timeout already queued for the
        // previous request, even when no signal is held.
        currentLocationRequestGeneration++;
        CancellationSignal signal = currentLocationCancellationSignal;
        currentLocationCancellationSignal = null;
        if (signal != null && !signal.isCanceled()) {
            signal.cancel();
        }
    }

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
            // The order of these checks decides which status is shown: providers off first, then
            // approximate-only permission, then GPS off while network is on.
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

    @Override
    public void onLocationChanged(Location location) {
        if (location == null || !hasNavigatorAccessForLocation()) return;
        emitLocation(location, false);
    }

    private Location getFreshLastKnownLocation(List<String> providers, String provider) {
        if (!hasLocationPermission() || locationManager == null || provider == null ||
                !providers.contains(provider)) return null;
        // The clock values are read before the lookup, so the age is measured from the moment of
        // the call.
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
        // Fixes older than 2 minutes (120000 ms) are discarded, and so are negative ages, which
        // come from timestamps in the future.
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

}
