package ua.renvenix.navigator;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers the locations of an active trip while MainActivity is in the background. Public
 * because the system instantiates it from the manifest.
 */
public final class NavigationForegroundService extends Service implements LocationListener {
    private static final String CHANNEL_ID = "active_navigation";
    private static final int NOTIFICATION_ID = 4101;
    /**
     * The session record (trip id and generation) lives in preferences, so it survives process
     * death and the activity can find it.
     */
    private static final String PREFERENCES = "renvenix_navigation_route_session";
    /**
     * Only holders of this permission receive the broadcasts.
     */
    private static final String PERMISSION = "ua.renvenix.navigator.permission.INTERNAL_NAVIGATION";
    private static final String ACTION_READY = "ua.renvenix.navigator.navigation.READY";
    private static final String ACTION_LOCATION = "ua.renvenix.navigator.navigation.LOCATION";
    private static final String ACTION_STATUS = "ua.renvenix.navigator.navigation.STATUS";
    private static final String ACTION_HEARTBEAT = "ua.renvenix.navigator.navigation.HEARTBEAT";
    private static final String EXTRA_TRIP_ID = "trip_id";
    private static final String EXTRA_TRIP_GENERATION = "trip_generation";
    private static final long GPS_MIN_TIME_MS = 1000L;
    private static final long NETWORK_MIN_TIME_MS = 2000L;
    private static final long HEARTBEAT_INTERVAL_MS = 15_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> registeredProviders = new ArrayList<>();
    /**
     * While a session runs, a heartbeat every 15 s shows the activity that the service is alive.
     * elapsedRealtime is unaffected by wall-clock changes.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            send(event(ACTION_HEARTBEAT).putExtra("elapsed_realtime_ms", now));
            // Reposts itself until stopUpdates removes it.
            handler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
        }
    };

    private LocationManager locationManager;
    /** The trip this instance delivers for; null while no session runs here. */
    private String sessionTripId;
    /**
     * -1 together with a null trip id means no session.
     */
    private long sessionGeneration = -1L;

    /**
     * The session is recorded before the start so that the caller's next hasActiveRouteSession
     * already sees it. startService rather than startForegroundService: callers start it only
     * while the activity is visible, and a service started for the foreground that stops before
     * startForeground (no location permission) would crash the app.
     */
    static boolean startForActiveRoute(
            Context context, String destination, String tripId, long tripGeneration) {
        // The destination is not shown: the ongoing notification is visible on the lock screen.
        if (!new NavigationEventScope(tripId, tripGeneration).matches(tripId, tripGeneration)) {
            return false;
        }
        // apply updates the in-memory preferences at once, which is what lets
        // hasActiveRouteSession see the record before the disk write ends.
        preferences(context).edit()
                .putString(EXTRA_TRIP_ID, tripId)
                .putLong(EXTRA_TRIP_GENERATION, tripGeneration)
                .apply();
        try {
            // A null component means the service was not found. This also falls through to
            // clearing the record.
            if (context.startService(command(context, tripId, tripGeneration)) != null) return true;
        } catch (IllegalStateException | SecurityException refused) {
            // Refused in the background; the activity keeps its own listeners.
        }
        // Any earlier trip still running is stale once its successor failed to start.
        stopActiveRoute(context);
        return false;
    }

    /**
     * Also resumes a session recorded by a process that has since died, since the command starts
     * the service again.
     */
    static void requestFreshLocation(Context context, String tripId, long tripGeneration) {
        if (!hasActiveRouteSession(context, tripId, tripGeneration)) return;
        try {
            context.startService(command(context, tripId, tripGeneration));
        } catch (IllegalStateException | SecurityException ignored) {
            // In the background the running updates keep delivering.
        }
    }

    static boolean hasActiveRouteSession(Context context) {
        // True for any recorded trip, whatever its generation.
        return preferences(context).contains(EXTRA_TRIP_ID);
    }

    static boolean hasActiveRouteSession(Context context, String tripId, long tripGeneration) {
        SharedPreferences preferences = preferences(context);
        return new NavigationEventScope(tripId, tripGeneration).matches(
                preferences.getString(EXTRA_TRIP_ID, null),
                preferences.getLong(EXTRA_TRIP_GENERATION, -1L));
    }

    static void stopActiveRoute(Context context) {
        // The record is cleared before the stop, so onDestroy finds nothing of it to clear.
        clearRecord(context);
        context.stopService(new Intent(context, NavigationForegroundService.class));
    }

    /** A scope of an older trip leaves the session of a newer one running. */
    static void stopActiveRoute(Context context, NavigationEventScope scope) {
        if (hasActiveRouteSession(context, scope.tripId(), scope.tripGeneration())) {
            stopActiveRoute(context);
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void clearRecord(Context context) {
        // clear removes both keys, ending any recorded session, not just one trip.
        preferences(context).edit().clear().apply();
    }

    private static Intent command(Context context, String tripId, long tripGeneration) {
        return new Intent(context, NavigationForegroundService.class)
                .putExtra(EXTRA_TRIP_ID, tripId)
                .putExtra(EXTRA_TRIP_GENERATION, tripGeneration);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /** Each command runs the recorded session of its trip and sends that session's newest fix. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no trip and is treated as a stale command.
        String tripId = intent == null ? null : intent.getStringExtra(EXTRA_TRIP_ID);
        long generation = intent == null ? -1L : intent.getLongExtra(EXTRA_TRIP_GENERATION, -1L);
        // A command of a trip stopped or replaced since it was sent is dropped.
        if (!hasActiveRouteSession(this, tripId, generation)) {
            // A running session keeps the service alive. Only an idle instance stops for a stale
            // command.
            if (sessionTripId == null) stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A command for the session already running reuses its listeners; only another trip or
        // generation starts over.
        if (!new NavigationEventScope(tripId, generation).matches(sessionTripId, sessionGeneration)
                && !beginSession(tripId, generation, startId)) {
            return START_NOT_STICKY;
        }
        sendLastKnownLocation();
        // Not restarted after the process dies: with nobody to receive its broadcasts, the next
        // MainActivity either stops the recorded session or resumes it with a fresh-fix request.
        return START_NOT_STICKY;
    }

    private boolean beginSession(String tripId, long generation, int startId) {
        // The previous trip's listeners and heartbeat are removed before the new one takes over.
        stopUpdates();
        // The ids are set before any failure, so fail's event names this trip and clears its
        // record.
        sessionTripId = tripId;
        sessionGeneration = generation;
        boolean fine = isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
        if (!fine && !isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return fail("permission-denied", startId);
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, buildNotification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
        } catch (IllegalStateException | SecurityException refused) {
            // Android 12+ refuses it once the app is in the background.
            return fail("foreground-service-unavailable", startId);
        }
        // GPS needs fine permission; network updates run with coarse alone.
        if (fine) requestUpdates(LocationManager.GPS_PROVIDER, GPS_MIN_TIME_MS);
        requestUpdates(LocationManager.NETWORK_PROVIDER, NETWORK_MIN_TIME_MS);
        // Neither provider could be registered, for example when the device has neither.
        if (registeredProviders.isEmpty()) return fail("unavailable", startId);
        sendProviderStatus();
        // READY follows the provider status, so the activity knows the GPS state when the session
        // starts.
        send(event(ACTION_READY));
        handler.postDelayed(heartbeat, HEARTBEAT_INTERVAL_MS);
        return true;
    }

    /** Ends this session, its record and the service; the activity takes over on the status. */
    private boolean fail(String status, int startId) {
        // Sent while the ids still name the failing session.
        send(event(ACTION_STATUS).putExtra("status", status));
        // A record already replaced by a newer trip stays in place.
        if (hasActiveRouteSession(this, sessionTripId, sessionGeneration)) {
            clearRecord(this);
        }
        stopUpdates();
        sessionTripId = null;
        sessionGeneration = -1L;
        // stopSelf(startId) stops only if no newer command has arrived since this one.
        stopSelf(startId);
        return false;
    }

    private boolean isGranted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private Notification buildNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.navigation_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.navigation_channel_description));
        // Creating an existing channel only updates its texts; the user's importance stays.
        manager.createNotificationChannel(channel);
        Intent open = new Intent(this, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher action and category bring the existing task forward, as the app icon does.
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The navigation category lets Android 12+ show it at once instead of after 10 s.
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_navigation_notification)
                .setContentTitle(getString(R.string.navigation_notification_title))
                .setContentText(getString(R.string.navigation_notification_text))
                .setContentIntent(content)
                .setCategory(Notification.CATEGORY_NAVIGATION)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    @SuppressWarnings("MissingPermission")
    private void requestUpdates(String provider, long minTimeMs) {
        if (locationManager == null) return;
        try {
            // A minimum distance of 0 leaves only the time interval as the limit. Callbacks run on
            // the main looper, like the heartbeat, so the session fields need no lock.
            locationManager.requestLocationUpdates(
                    provider, minTimeMs, 0f, this, Looper.getMainLooper());
            // Added only when registration succeeded; stopUpdates and sendLastKnownLocation rely
            // on this list.
            registeredProviders.add(provider);
        } catch (IllegalArgumentException | SecurityException ignored) {
            // A device without this provider, or a permission withdrawn meanwhile.
        }
    }

    private void stopUpdates() {
        handler.removeCallbacks(heartbeat);
        if (locationManager != null && !registeredProviders.isEmpty()) {
            // removeUpdates with this listener ends every provider at once.
            locationManager.removeUpdates(this);
        }
        registeredProviders.clear();
    }

    /** The newest last-known fix; the running updates then supply the following ones. */
    @SuppressWarnings("MissingPermission")
    private void sendLastKnownLocation() {
        Location newest = null;
        for (String provider : registeredProviders) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null
                        || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                    newest = location;
                }
            } catch (IllegalArgumentException | SecurityException ignored) {
                // Skipped like a provider without a fix.
            }
        }
        if (newest != null) sendLocation(newest, true);
    }

    private void sendLocation(Location location, boolean isLastKnown) {
        send(event(ACTION_LOCATION)
                .putExtra("location", location)
                .putExtra("is_last_known", isLastKnown));
    }

    /**
     * The same provider statuses, in the same order, as MainActivity.refreshGpsAvailabilityStatus,
     * whose listeners are off while this service delivers: GPS off with network on must still
     * stop trusted-GPS voice.
     */
    private void sendProviderStatus() {
        // A provider missing on the device counts as switched off.
        List<String> providers = locationManager.getAllProviders();
        boolean gps = providers.contains(LocationManager.GPS_PROVIDER)
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = providers.contains(LocationManager.NETWORK_PROVIDER)
                && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // The order decides ties. Example: GPS off, network on and fine granted gives
        // "gps-disabled-approximate-available". Without fine, the same switches give
        // "approximate-permission".
        String status = !gps && !network ? "disabled"
                : !isGranted(Manifest.permission.ACCESS_FINE_LOCATION) ? "approximate-permission"
                : !gps ? "gps-disabled-approximate-available"
                : "searching";
        send(event(ACTION_STATUS).putExtra("status", status));
    }

    /** Every event names its trip, which MainActivity.matchesActiveNavigationScope checks. */
    private Intent event(String action) {
        // setPackage keeps the broadcast inside this app.
        return new Intent(action)
                .setPackage(getPackageName())
                .putExtra(EXTRA_TRIP_ID, sessionTripId)
                .putExtra(EXTRA_TRIP_GENERATION, sessionGeneration);
    }

    private void send(Intent event) {
        sendBroadcast(event, PERMISSION);
    }

    @Override
    public void onLocationChanged(Location location) {
        // After fail clears the ids, late fixes are dropped.
        if (location != null && sessionTripId != null) sendLocation(location, false);
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (sessionTripId != null) sendProviderStatus();
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (sessionTripId != null) sendProviderStatus();
    }

    /** Abstract before API 29, so it must exist for Android 8 and 9. */
    @Override
    @SuppressWarnings("deprecation")
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onDestroy() {
        stopUpdates();
        // Removes the ongoing notification along with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        // Destroyed by the system rather than stopActiveRoute: the record must not outlive it.
        if (hasActiveRouteSession(this, sessionTripId, sessionGeneration)) {
            clearRecord(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
