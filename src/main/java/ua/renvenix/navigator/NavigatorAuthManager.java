/*
 * Gates navigator use behind a server-issued license bound to this device's key, and keeps a
 * persisted record of at most one active trip. The constructor loads the persisted JSON from the
 * secure store and verifies any stored license offline with a bundled public key. Network steps
 * run one at a time on a single background executor: creating a Telegram login challenge, polling
 * it, exchanging it for a license, and refreshing that license. The persisted JSON, the verified
 * license, the public state JSON and the sign-out and shutdown flags are guarded by stateLock, and
 * listeners get copies of the public state on the UI thread. Trip calls must present a receipt or
 * destination that matches the stored record and this installation's identity before resume,
 * reroute, correction or finish go ahead.
 */
package ua.renvenix.navigator;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Instances are built by an Activity and must be stopped with shutdown(), which ends the executor
 * and blocks further store writes and notifications.
 */
final class NavigatorAuthManager {
    /**
     * Compared case-insensitively with the URI host in validateBotUrl, while BOT_PATH below must
     * equal the URI path exactly.
     */
    private static final String BOT_HOST = "t.me";
    private static final String BOT_PATH = "/EXAMPLE_FLEET_BOT";
    /**
     * Opened by manageAccess; its query passes validateBotUrl only in the non-login mode, which
     * also accepts the navigator_access start value.
     */
    private static final String ACCESS_BOT_URL =
            "https://t.me/EXAMPLE_FLEET_BOT?start=navigator_access";
    /**
     * 72 hours, which is 259,200 seconds; onResume refreshes a verified license once its expiry is
     * this close or closer.
     */
    private static final long REFRESH_AHEAD_SECONDS = 72 * 60 * 60;
    /**
     * Upper bound for the server's expires_in on a new challenge; the lower bound of 30 seconds is
     * written inline where it is checked.
     */
    private static final long MAX_PENDING_SECONDS = 600;
    /**
     * One hour, measured on elapsedRealtime, so changing the wall clock cannot shorten the wait
     * between refresh attempts.
     */
    private static final long REFRESH_RETRY_MS = 60 * 60 * 1000;
    /**
     * Slack of five minutes before a wall clock behind the trusted minimum counts as a rollback.
     * With an expected minimum of 1,000,000 ms, a wall reading of 700,001 gives 1,000,001, which
     * is not below it, so no rollback; a reading of 699,999 is flagged.
     */
    private static final long CLOCK_ROLLBACK_TOLERANCE_MS = 5 * 60 * 1000;
    /**
     * Cap in UTF-8 bytes on receipt and destination JSON strings, checked before parsing.
     */
    private static final int MAX_TRIP_BINDING_BYTES = 4096;
    /**
     * The generation counter outlives each trip because finishing removes only ACTIVE_TRIP_KEY, so
     * the next trip gets a higher generation.
     */
    private static final String TRIP_GENERATION_KEY =
            "active_trip_generation_v1";
    private static final String ACTIVE_TRIP_KEY =
            "active_trip_continuation_v1";

    /**
     * Receives a fresh copy of the public state on the UI thread each time notifyCurrentState
     * delivers.
     */
    interface Listener {
        void onState(JSONObject state);
    }

    /**
     * Signed tuple for server calls. The signature covers a purpose label, the timestamp, the
     * device key hash and a SHA-256 hash of the refresh token bytes, and the raw token travels
     * alongside it.
     */
    static final class DeviceProof {
        final String refreshToken;
        final String deviceKeyHash;
        final long timestampSeconds;
        final String deviceSignature;

        DeviceProof(String refreshToken, String deviceKeyHash,
                    long timestampSeconds, String deviceSignature) {
            this.refreshToken = refreshToken;
            this.deviceKeyHash = deviceKeyHash;
            this.timestampSeconds = timestampSeconds;
            this.deviceSignature = deviceSignature;
        }
    }

    private final Activity activity;
    private final Listener listener;
    private final NavigatorDeviceIdentity identity;
    private final NavigatorSecureStore secureStore;
    private final NavigatorAuthApiClient apiClient;
    private final NavigatorAuthTokenVerifier tokenVerifier;
    /**
     * One worker thread, so queued network tasks run one after another in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Claimed with compareAndSet before a challenge, poll or refresh task is queued and released
     * in that task's finally block; a call made while it is held returns without doing anything.
     */
    private final AtomicBoolean operationRunning = new AtomicBoolean(false);
    /**
     * Guards persisted, publicState, verifiedLicense, the flags below and the proof timestamp;
     * background tasks take it briefly around their reads and writes.
     */
    private final Object stateLock = new Object();

    /**
     * Non-null only after the token's signature, key binding and time were checked; set back to
     * null on expiry, denial, rollback handling or logout.
     */
    private NavigatorAuthTokenVerifier.VerifiedLicense verifiedLicense;
    /**
     * In-memory mirror of the secure store; after changing it, code calls writePersistedLocked,
     * and the trip paths undo their change when that write fails.
     */
    private JSONObject persisted;
    /**
     * Last status JSON shown to the UI, read by stateJson and copied for the listener.
     */
    private JSONObject publicState;
    /**
     * Once true, store writes and clears return false and no further state reaches the listener.
     */
    private boolean shutdown;
    /**
     * Set by logout and cleared when a new authorization starts. While it is set, dispatch drops
     * every status other than signed_out, and a license arriving from the server is refused.
     */
    private boolean explicitlySignedOut;
    /**
     * True when the store clear during logout failed; the next begin or retry call tries the erase
     * again.
     */
    private boolean logoutErasePending;
    /**
     * Negative means no refresh has been attempted by this instance yet.
     */
    private long lastRefreshAttemptElapsedMs = -1L;
    /**
     * Last proof timestamp handed out, in seconds; read and raised only under stateLock.
     */
    private long lastDeviceProofTimestampSeconds;

    /**
     * Throws when the device identity, secure store or verifier cannot be built. No listener call
     * happens here, so the caller reads the first state through stateJson.
     */
    NavigatorAuthManager(final Activity activity, final Listener listener)
            throws Exception {
        this.activity = activity;
        this.listener = listener;
        identity = new NavigatorDeviceIdentity(activity);
        secureStore = new NavigatorSecureStore(activity);
        apiClient = new NavigatorAuthApiClient();
        // try-with-resources closes the raw key stream once the verifier has read it.
        try (InputStream key = activity.getResources().openRawResource(
                R.raw.navigator_auth_public_key)) {
            tokenVerifier = new NavigatorAuthTokenVerifier(
                    key, activity.getString(R.string.navigator_auth_key_id));
        }
        persisted = secureStore.read();
        // Placeholder status, usually replaced by evaluateStoredLicense a moment later in the same
        // constructor.
        publicState = state("checking", false, null, 0,
                "Перевіряємо доступ…");
        // Runs without network access, using only stored data and the trusted clock.
        evaluateStoredLicense();
    }

    String stateJson() {
        synchronized (stateLock) {
            // Serialized under the lock so the caller gets a consistent snapshot string.
            return publicState.toString();
        }
    }

    /**
     * hasUsableLicenseLocked can drop an expired license and switch to the expired state. The
     * listener is told after the lock is released, and only when a license existed before the
     * check and is not usable now.
     */
    boolean canUseNavigator() {
        final boolean hadLicense;
        final boolean canUse;
        synchronized (stateLock) {
            hadLicense = verifiedLicense != null;
            canUse = hasUsableLicenseLocked();
        }
        if (hadLicense && !canUse) notifyCurrentState();
        return canUse;
    }

    /**
     * Needs both a usable license and the policy's consent given any existing trip record. A
     * notification follows only when this very check dropped the license.
     */
    boolean mayStartNewTrip() {
        final boolean mayStart;
        final boolean invalidated;
        synchronized (stateLock) {
            final boolean hadLicense = verifiedLicense != null;
            mayStart = hasUsableLicenseLocked()
                    && ActiveTripContinuationPolicy.mayStartNewTrip(
                            true, activeTripLocked());
            invalidated = hadLicense && verifiedLicense == null;
        }
        if (invalidated) notifyCurrentState();
        return mayStart;
    }

    boolean hasActiveTripContinuation() {
        synchronized (stateLock) {
            // True for any well-formed stored record, even one bound to a different installation.
            return activeTripLocked() != null;
        }
    }

    boolean mayFinishActiveTrip() {
        synchronized (stateLock) {
            final ActiveTripContinuationPolicy.Record record =
                    activeTripLocked();
            // Both the policy and the installation binding must agree; a record from another
            // device key or install proof cannot be finished here.
            return ActiveTripContinuationPolicy.mayFinishLive(record)
                    && recordMatchesThisInstallationLocked(record);
        }
    }

    /**
     * Handed to the caller at trip start: the receipt JSON is presented again on later trip calls,
     * and scope() pairs the trip id and generation for runWithLiveActiveTripScope.
     */
    static final class TripStart {
        final String receiptJson;
        final String tripId;
        final long generation;

        private TripStart(final String receiptJson, final String tripId,
                          final long generation) {
            this.receiptJson = receiptJson;
            this.tripId = tripId;
            this.generation = generation;
        }

        NavigationEventScope scope() {
            return new NavigationEventScope(tripId, generation);
        }
    }

    /**
     * Identifies a finished trip after its record has left the store.
     */
    static final class TripCompletion {
        final String tripId;
        final String regionId;
        final String mapRevision;
        final long generation;

        TripCompletion(final String tripId, final String regionId,
                       final String mapRevision, final long generation) {
            this.tripId = tripId;
            this.regionId = regionId;
            this.mapRevision = mapRevision;
            this.generation = generation;
        }
    }

    /**
     * Returns null when no license is usable, a trip record already exists, an input fails
     * validation, or the store write fails. The region is trimmed and lowercased, so " Odesa_City
     * " becomes odesa_city and matches the pattern.
     */
    TripStart beginActiveTrip(final String regionId,
                              final String mapRevision,
                              final String destinationJson) {
        final TripStart start;
        final boolean invalidated;
        synchronized (stateLock) {
            final boolean hadLicense = verifiedLicense != null;
            if (!hasUsableLicenseLocked()
                    || activeTripLocked() != null) {
                start = null;
                invalidated = hadLicense && verifiedLicense == null;
            } else {
                TripStart created = null;
                try {
                    final String normalizedRegion = requirePattern(
                            regionId == null ? "" :
                                    regionId.trim().toLowerCase(Locale.ROOT),
                            "odesa_(city|oblast)", "trip region");
                    final String normalizedRevision = requirePattern(
                            mapRevision == null ? "" : mapRevision.trim(),
                            "pack-v2-[0-9a-f]{32}",
                            "trip map revision");
                    // Also checks that the destination JSON names the same region and map
                    // revision, so a trip cannot start with a destination from another map pack.
                    final String destinationHash = destinationHash(
                            destinationJson, normalizedRegion,
                            normalizedRevision);
                    // Next generation is the stored counter plus one, never below 1. No stored
                    // value gives 1, a stored 4 gives 5, and a stored -3 gives max(1, -2) = 1.
                    final long generation = Math.max(
                            1, persisted.optLong(TRIP_GENERATION_KEY, 0) + 1L);
                    final String tripId = UUID.randomUUID().toString();
                    // The device key hash and install proof copied into the record are what later
                    // checks compare with the current identity.
                    final String deviceKeyHash = identity.publicKeyHash();
                    final String installProof = identity.installProof();
                    final JSONObject trip = new JSONObject();
                    trip.put("schema_version", 1);
                    trip.put("trip_id", tripId);
                    trip.put("generation", generation);
                    trip.put("package_name", "ua.renvenix.navigator");
                    trip.put("device_key_hash", deviceKeyHash);
                    trip.put("install_proof", installProof);
                    trip.put("region_id", normalizedRegion);
                    trip.put("map_revision", normalizedRevision);
                    trip.put("destination_hash", destinationHash);
                    trip.put("mode", "live");
                    // Trusted time without re-anchoring, so starting a trip does not move the
                    // stored time anchor.
                    trip.put("started_at_ms", trustedNowMsLocked(false));
                    trip.put("license_expires_at",
                            verifiedLicense.expiresAtSeconds);
                    trip.put("license_plan", verifiedLicense.plan);
                    // Same fields as the persisted trip JSON, in LIVE mode; used here only to
                    // build the first receipt.
                    final ActiveTripContinuationPolicy.Record record =
                            new ActiveTripContinuationPolicy.Record(
                                    tripId, generation,
                                    "ua.renvenix.navigator", deviceKeyHash,
                                    installProof, normalizedRegion,
                                    normalizedRevision, destinationHash,
                                    ActiveTripContinuationPolicy.Mode.LIVE);
                    created = new TripStart(
                            receiptJson(record, "live").toString(), tripId,
                            generation);
                    // The trip and the raised counter go into memory first and are then written.
                    // If the write fails, the trip entry is removed again so memory shows no trip
                    // the store lacks.
                    persisted.put(ACTIVE_TRIP_KEY, trip);
                    persisted.put(TRIP_GENERATION_KEY, generation);
                    if (writePersistedLocked()) {
                        // The public state is re-decorated so mayStartNewTrip, mayFinishActiveTrip
                        // and the continuation block reflect the new trip.
                        publicState = withContinuationStateLocked(publicState);
                    } else {
                        persisted.remove(ACTIVE_TRIP_KEY);
                        created = null;
                    }
                } catch (final Exception ignored) {
                    created = null;
                }
                start = created;
                invalidated = false;
            }
        }
        // Notifications are sent after the lock is released; an expiry found by the license check
        // reports the expired state and returns null.
        if (invalidated) {
            notifyCurrentState();
            return null;
        }
        if (start == null) return null;
        notifyCurrentState();
        return start;
    }

    /**
     * Returns a fresh receipt carrying the record's current mode, live or static_only, when the
     * receipt's trip id and generation and a hash recomputed from the destination match the
     * record. Any mismatch or parse error gives null.
     */
    String resumeActiveTrip(final String receiptJson,
                            final String destinationJson) {
        synchronized (stateLock) {
            final ActiveTripContinuationPolicy.Record record =
                    activeTripLocked();
            if (record == null || !recordMatchesThisInstallationLocked(record)) {
                return null;
            }
            try {
                final String destinationHash = destinationHash(
                        destinationJson, record.regionId, record.mapRevision);
                // Parsed only after the byte-size check, so oversized input never reaches the JSON
                // parser.
                final JSONObject receipt = boundedJson(
                        receiptJson, MAX_TRIP_BINDING_BYTES);
                final boolean matches =
                        ActiveTripContinuationPolicy.matchesReceipt(
                                record, receipt.optString("tripId", ""),
                                receipt.optLong("generation", -1),
                                destinationHash,
                                "ua.renvenix.navigator",
                                identity.publicKeyHash(),
                                identity.installProof());
                return matches ?
                        receiptJson(record,
                                modeName(record.mode)).toString() : null;
            } catch (final Exception ignored) {
                return null;
            }
        }
    }

    /**
     * Like resumeActiveTrip but needs no receipt: the destination and this installation's identity
     * alone must match the stored binding, for callers that have lost their receipt.
     */
    String recoverActiveTrip(final String destinationJson) {
        synchronized (stateLock) {
            final ActiveTripContinuationPolicy.Record record =
                    activeTripLocked();
            if (record == null || !recordMatchesThisInstallationLocked(record)) {
                return null;
            }
            try {
                final String destinationHash = destinationHash(
                        destinationJson, record.regionId, record.mapRevision);
                final boolean matches =
                        ActiveTripContinuationPolicy.matchesBoundContinuation(
                                record, destinationHash,
                                "ua.renvenix.navigator",
                                identity.publicKeyHash(),
                                identity.installProof());
                return matches ?
                        receiptJson(record,
                                modeName(record.mode)).toString() : null;
            } catch (final Exception ignored) {
                return null;
            }
        }
    }

    /**
     * The action runs on the caller's thread while stateLock is held, so other threads calling
     * into this manager wait until it returns. A false result means the action did not run.
     */
    boolean runWithLiveActiveTripScope(
            final NavigationEventScope scope,
            final Runnable action) {
        // Null arguments are rejected before the lock is taken.
        if (scope == null || action == null) return false;
        synchronized (stateLock) {
            final ActiveTripContinuationPolicy.Record record =
                    activeTripLocked();
            if (record == null || !recordMatchesThisInstallationLocked(record)
                    || !ActiveTripContinuationPolicy.isLiveScope(
                            record, scope.tripId(), scope.tripGeneration())) {
                return false;
            }
            // Validation and the action share one critical section, so
            // logout/reset cannot race between them.
            action.run();
            return true;
        }
    }

    /**
     * The receipt must match the record, the recomputed destination hash must match too, and then
     * the policy decides whether rerouting toward that same destination is allowed.
     */
    boolean mayRerouteActiveTrip(final String receiptJson,
                                 final String destinationJson) {
        synchronized (stateLock) {
            final ActiveTripContinuationPolicy.Record record =
                    activeTripLocked();
            if (record == null || !recordMatchesThisInstallationLocked(record)) {
                return false;
            }
            try {
                final JSONObject receipt = boundedJson(
                        receiptJson, MAX_TRIP_BINDING_BYTES);
                final String destinationHash = destinationHash(
                        destinationJson, record.regionId, record.mapRevision);
                final boolean matches =
                        ActiveTripContinuationPolicy.matchesReceipt(
                                record, receipt.optString("tripId", ""),
                                receipt.optLong("generation", -1),
                                destinationHash,
                                "ua.renvenix.navigator",
                                identity.publicKeyHash(),
                                identity.installProof());
                return matches && ActiveTripContinuationPolicy
                        .mayRerouteToSameDestination(record, destinationHash,
                                true);
            } catch (final Exception ignored) {
                return false;
            }
        }
    }

    /**
     * The receipt must carry schemaVersion 1. The policy compares the receipt's own hash, region
     * and revision, the recomputed destination hash and the current region and revision against
     * the record. The committer is called only if the policy allows, still under the lock.
     */
    boolean saveActiveTripLocationCorrection(
            final String receiptJson,
            final String destinationJson,
            final String currentRegionId,
            final String currentMapRevision,
            final ActiveTripLocationCorrectionCommitter committer) {
        synchronized (stateLock) {
            final ActiveTripContinuationPolicy.Record record =
                    activeTripLocked();
            if (record == null || committer == null
                    || !recordMatchesThisInstallationLocked(record)) {
                return false;
            }
            try {
                final JSONObject receipt = boundedJson(
                        receiptJson, MAX_TRIP_BINDING_BYTES);
                if (receipt.optInt("schemaVersion", -1) != 1) return false;
                final String destinationHash = destinationHash(
                        destinationJson, record.regionId, record.mapRevision);
                final boolean committed =
                        ActiveTripContinuationPolicy.mayCommitLocationCorrection(
                                record, receipt.optString("tripId", ""),
                                receipt.optLong("generation", -1),
                                receipt.optString("destinationHash", ""),
                                receipt.optString("regionId", ""),
                                receipt.optString("mapRevision", ""),
                                destinationHash,
                                "ua.renvenix.navigator",
                                identity.publicKeyHash(),
                                identity.installProof(),
                                currentRegionId, currentMapRevision)
                        && committer.commit();
                return committed;
            } catch (final Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Matches on the destination hash stored in the receipt, so no destination JSON is needed to
     * finish. The completion is returned only after the removal has reached the store.
     */
    TripCompletion finishActiveTrip(final String receiptJson) {
        synchronized (stateLock) {
            final ActiveTripContinuationPolicy.Record record =
                    activeTripLocked();
            if (record == null || !recordMatchesThisInstallationLocked(record)) {
                return null;
            }
            try {
                final JSONObject receipt = boundedJson(
                        receiptJson, MAX_TRIP_BINDING_BYTES);
                final boolean matches =
                        ActiveTripContinuationPolicy.matchesReceipt(
                                record, receipt.optString("tripId", ""),
                                receipt.optLong("generation", -1),
                                receipt.optString("destinationHash", ""),
                                "ua.renvenix.navigator",
                                identity.publicKeyHash(),
                                identity.installProof());
                if (!matches) return null;
                // Removed in memory first so the store write reflects the finished trip.
                persisted.remove(ACTIVE_TRIP_KEY);
                if (!writePersistedLocked()) {
                    // On write failure the trip entry is put back, rebuilt from the record, so
                    // memory still shows the trip as active and the caller can retry.
                    persisted.put(ACTIVE_TRIP_KEY, recordJson(record));
                    return null;
                }
                publicState = withContinuationStateLocked(publicState);
                return new TripCompletion(record.tripId, record.regionId,
                        record.mapRevision, record.generation);
            } catch (final Exception ignored) {
                return null;
            }
        }
    }

    /**
     * Creates a device-signed proof for a chat session, bound to the stored
     * refresh credential. Requires an active, unexpired license.
     */
    DeviceProof createChatSessionProof() throws Exception {
        // Expiry uses trusted time in whole seconds. With expiresAtSeconds 1,000, a trusted time
        // of 999,999 ms gives 999 and passes, while 1,000,000 ms gives 1,000 and throws. Unlike
        // hasUsableLicenseLocked, this check leaves verifiedLicense in place.
        synchronized (stateLock) {
            if (explicitlySignedOut || verifiedLicense == null) {
                throw new IllegalStateException(
                        "Navigator access is not active");
            }
            if (trustedNowMsLocked(false) / 1000 >=
                    verifiedLicense.expiresAtSeconds) {
                throw new IllegalStateException(
                        "Navigator access is expired");
            }
            final String refreshToken = persisted.optString(
                    "refresh_token", "");
            if (refreshToken.isEmpty()) {
                throw new IllegalStateException(
                        "Refresh credential is unavailable");
            }
            // The proof timestamp call takes stateLock again, which is reentrant for this thread.
            return createDeviceProof(refreshToken, "RENVENIX-NAV-CHAT-V1");
        }
    }

    /**
     * Creates a device-signed proof for a photo session, bound to the stored
     * refresh credential. Requires an active, unexpired license.
     */
    DeviceProof createPhotoSessionProof() throws Exception {
        synchronized (stateLock) {
            if (explicitlySignedOut || verifiedLicense == null) {
                throw new IllegalStateException(
                        "Navigator access is not active");
            }
            if (trustedNowMsLocked(false) / 1000 >=
                    verifiedLicense.expiresAtSeconds) {
                throw new IllegalStateException(
                        "Navigator access is expired");
            }
            final String refreshToken = persisted.optString(
                    "refresh_token", "");
            if (refreshToken.isEmpty()) {
                throw new IllegalStateException(
                        "Refresh credential is unavailable");
            }
            // Same checks as the chat proof; only the purpose label in the signed message differs.
            return createDeviceProof(refreshToken, "RENVENIX-NAV-PHOTO-V1");
        }
    }

    /**
     * Local state is wiped and reported first. The server logout then runs on the executor as a
     * best-effort request using the token captured before the wipe, without claiming
     * operationRunning.
     */
    void logoutNavigatorAccess() {
        final String refreshToken;
        synchronized (stateLock) {
            refreshToken = persisted.optString("refresh_token", "");
            explicitlySignedOut = true;
            verifiedLicense = null;
            // Replaced with an empty object, so memory holds no credentials even if the store
            // clear below fails.
            persisted = new JSONObject();
            final boolean cleared = clearPersistedLocked();
            // A failed clear is remembered and retried by the next begin or retry call.
            logoutErasePending = !cleared;
            publicState = cleared
                    ? state("signed_out", false, null, 0,
                    "Ви вийшли з облікового запису. "
                    + "Увійдіть через Telegram, щоб відкрити навігацію.")
                    : state("error", false, null, 0,
                    "Не вдалося безпечно видалити локальний доступ. "
                    + "Звільніть пам’ять і повторіть.");
        }
        notifyCurrentState();
        // With no stored refresh token there is nothing to revoke on the server.
        if (refreshToken.isEmpty()) return;
        executor.execute(() -> {
            try {
                final DeviceProof proof = createDeviceProof(
                        refreshToken, "RENVENIX-NAV-LOGOUT-V1");
                apiClient.logoutSession(proof.refreshToken,
                        proof.deviceKeyHash, proof.timestampSeconds,
                        proof.deviceSignature);
            } catch (final Exception ignored) {
                // Local sign-out does not depend on the server request.
            }
        });
    }

    /**
     * First retries a pending logout erase and stops if it fails again. Next it reuses a stored
     * challenge still valid by wall clock. Otherwise it requests a new challenge from the server,
     * stores it and opens the bot link.
     */
    void beginTelegramAuthorization() {
        final boolean eraseFailed;
        JSONObject currentPending;
        synchronized (stateLock) {
            if (logoutErasePending) {
                final boolean cleared = clearPersistedLocked();
                logoutErasePending = !cleared;
                eraseFailed = !cleared;
                if (eraseFailed) {
                    publicState = state("error", false, null, 0,
                            "Не вдалося безпечно видалити локальний доступ. "
                                    + "Звільніть пам’ять і повторіть.");
                }
            } else {
                eraseFailed = false;
            }
            currentPending = persisted.optJSONObject("pending");
            if (currentPending != null) {
                try {
                    // Deep copy through a string round trip, so the object is used outside the
                    // lock without sharing the persisted instance.
                    currentPending = new JSONObject(currentPending.toString());
                } catch (final Exception ignored) {
                    currentPending = null;
                }
            }
        }
        if (eraseFailed) {
            notifyCurrentState();
            return;
        }
        // Reuse a still-valid pending challenge instead of creating a new one.
        if (currentPending != null
                && currentPending.optLong("expires_at", 0) >
                System.currentTimeMillis() / 1000) {
            final String botUrl = currentPending.optString("bot_url", "");
            try {
                // A stored link failing validation is discarded with the pending entry, and a new
                // challenge is requested below.
                validateBotUrl(botUrl, true);
                dispatch(state("waiting_telegram", false, null,
                        currentPending.optLong("expires_at") * 1000,
                        "Підтвердьте вхід у Telegram-боті ExampleFleet."));
                activity.runOnUiThread(() -> openExternalUrl(botUrl));
                return;
            } catch (final Exception ignored) {
                clearPending();
            }
        }
        // If another network task holds the flag, this call returns silently, even after the
        // pending entry was just cleared.
        if (!operationRunning.compareAndSet(false, true)) return;
        synchronized (stateLock) {
            // Cleared before the request, so the license that results from this login is not
            // refused as cancelled.
            explicitlySignedOut = false;
        }
        dispatch(state("checking", false, null, 0, "Готуємо вхід…"));
        executor.execute(() -> {
            try {
                final String publicKey = identity.publicKeyBase64Url();
                final String keyHash = identity.publicKeyHash();
                final String installProof = identity.installProof();
                final NavigatorAuthApiClient.Response response =
                        apiClient.createChallenge(
                                publicKey, keyHash, installProof);
                // Only 201 Created is accepted; any other status becomes an AuthServerException
                // with the server's error code.
                if (response.statusCode != 201) {
                    throw serverException(response);
                }
                final JSONObject json = response.json;
                // The challenge id must be 32 lowercase hex characters, and the two secrets below
                // must each decode to exactly 32 bytes.
                final String challengeId = requirePattern(
                        json.optString("challenge_id", ""),
                        "[0-9a-f]{32}",
                        "challenge");
                final String pollSecret = requireBase64Url(
                        json.optString("poll_secret", ""), 32, 32);
                final String serverNonce = requireBase64Url(
                        json.optString("server_nonce", ""), 32, 32);
                final String botUrl = validateBotUrl(
                        json.optString("bot_url", ""), true);
                // The lifetime must lie between 30 and 600 seconds inclusive: 600 passes, 601 and
                // 29 fail, and a missing value reads as -1 and fails.
                final long expiresIn = json.optLong("expires_in", -1);
                if (expiresIn < 30 || expiresIn > MAX_PENDING_SECONDS) {
                    throw new IllegalArgumentException("Invalid challenge expiry");
                }
                // Converted to an absolute wall-clock time in seconds, which the reuse check and
                // the poller compare with the wall clock later.
                final long expiresAt =
                        System.currentTimeMillis() / 1000 + expiresIn;
                final JSONObject pending = new JSONObject();
                pending.put("challenge_id", challengeId);
                pending.put("poll_secret", pollSecret);
                pending.put("server_nonce", serverNonce);
                pending.put("bot_url", botUrl);
                pending.put("expires_at", expiresAt);
                synchronized (stateLock) {
                    // A logout during the network call wins: the challenge is dropped and the
                    // error state that follows is filtered by dispatch.
                    if (explicitlySignedOut) {
                        throw new IllegalStateException(
                                "Authorization was cancelled by logout");
                    }
                    persisted.put("pending", pending);
                    // The write result is not checked, so the pending entry may exist only in
                    // memory.
                    writePersistedLocked();
                }
                dispatch(state("waiting_telegram", false, null,
                        expiresAt * 1000,
                        "Підтвердьте вхід у Telegram-боті ExampleFleet."));
                activity.runOnUiThread(() -> openExternalUrl(botUrl));
            } catch (final Exception e) {
                // A blocked code from the server shows the blocked state; anything else shows the
                // generic error with this message.
                dispatch(errorState(e,
                        "Не вдалося розпочати вхід. Перевірте інтернет."));
            } finally {
                operationRunning.set(false);
            }
        });
    }

    /**
     * While a logout erase is pending, this call only retries the erase and reports signed_out or
     * error; authorization starts on a later call. Otherwise it polls a stored challenge or starts
     * a new one.
     */
    void retryAuthorization() {
        final boolean eraseFailed;
        final JSONObject pending;
        synchronized (stateLock) {
            final boolean cleared;
            if (logoutErasePending) {
                cleared = clearPersistedLocked();
                logoutErasePending = !cleared;
                eraseFailed = true;
            } else {
                cleared = false;
                eraseFailed = false;
            }
            pending = cleared ? null : persisted.optJSONObject("pending");
            if (cleared) {
                publicState = state("signed_out", false, null, 0,
                        "Локальний доступ видалено. Увійдіть через "
                                + "Telegram, коли будете готові.");
            } else if (eraseFailed) {
                publicState = state("error", false, null, 0,
                        "Не вдалося безпечно видалити локальний доступ. "
                                + "Звільніть пам’ять і повторіть.");
            }
        }
        if (eraseFailed) {
            notifyCurrentState();
            return;
        }
        if (pending == null) beginTelegramAuthorization();
        else checkPendingChallenge();
    }

    /**
     * Opens the access-management bot link on the UI thread; it is validated again before launch.
     */
    void manageAccess() {
        activity.runOnUiThread(() -> openExternalUrl(ACCESS_BOT_URL));
    }

    /**
     * A stored challenge is polled first. A verified license is refreshed only when its plan or
     * nearness to expiry calls for it. A refresh token without a verified license gets a refresh
     * whose failures are shown.
     */
    void onResume() {
        final JSONObject pending;
        final NavigatorAuthTokenVerifier.VerifiedLicense license;
        synchronized (stateLock) {
            pending = persisted.optJSONObject("pending");
            license = verifiedLicense;
        }
        if (pending != null) checkPendingChallenge();
        else if (license != null) {
            // Trusted time without re-anchoring, converted to seconds to match expiresAtSeconds.
            final long now = trustedNowMs(false) / 1000;
            // The free fleet plan always refreshes; other plans refresh
            // shortly before expiry.
            if ("fleet_free".equals(license.plan) ||
                    license.expiresAtSeconds - now <= REFRESH_AHEAD_SECONDS) {
                refreshLicense(false);
            }
        } else {
            // A stored refresh credential without a verified license still
            // gets a refresh attempt.
            if (!persisted.optString("refresh_token", "").isEmpty()) {
                // showFailure is true here, so network and server failures are reported to the
                // listener, unlike the silent refresh above.
                refreshLicense(true);
            }
        }
    }

    /**
     * The flag is set under the lock first, so writes and notifications stop before shutdownNow
     * interrupts the worker thread.
     */
    void shutdown() {
        synchronized (stateLock) {
            shutdown = true;
        }
        operationRunning.set(false);
        executor.shutdownNow();
    }

    /**
     * Sets publicState from stored data without contacting the server, choosing among waiting,
     * signed out, clock error, active, expired and error.
     */
    private void evaluateStoredLicense() {
        synchronized (stateLock) {
            final String token = persisted.optString("license", "");
            if (token.isEmpty()) {
                final JSONObject pending = persisted.optJSONObject("pending");
                // A stored challenge still valid by wall clock resumes the waiting state; a stale
                // one is removed from the store and the user is shown as signed out.
                if (pending != null &&
                        pending.optLong("expires_at", 0) >
                                System.currentTimeMillis() / 1000) {
                    publicState = state("waiting_telegram", false, null,
                            pending.optLong("expires_at") * 1000,
                            "Поверніться до Telegram і підтвердьте вхід.");
                }
                else {
                    persisted.remove("pending");
                    writePersistedLocked();
                    publicState = state("signed_out", false, null, 0,
                            "Увійдіть через Telegram, щоб відкрити навігацію.");
                }
                return;
            }
            // A clock moved back beyond the tolerance stops offline verification; the trip is
            // moved on by the rollback event and the license stays unverified until a server
            // answer arrives.
            if (clockRollbackDetectedLocked()) {
                applyContinuationEventLocked(
                        ActiveTripContinuationPolicy.AccessEvent
                                .CLOCK_ROLLBACK);
                publicState = state("clock_error", false, null, 0,
                        "Час на телефоні змінено. Підключіться до інтернету, "
                                + "щоб перевірити доступ.");
                return;
            }
            try {
                final String keyHash = identity.publicKeyHash();
                // With anchor set, this verification time becomes the new trusted anchor and is
                // written to the store.
                final long now = trustedNowMsLocked(true);
                final NavigatorAuthTokenVerifier.VerifiedLicense license =
                        tokenVerifier.verify(token, keyHash, now / 1000);
                verifiedLicense = license;
                // Kept so a later terminal refresh answer can tell ordinary expiry from a denial.
                persisted.put("last_verified_license_expiry_ms",
                        license.expiresAtSeconds * 1000);
                writePersistedLocked();
                publicState = activeState(license, true);
            } catch (final NavigatorAuthTokenVerifier.VerificationException e) {
                verifiedLicense = null;
                // A verifier code of expired counts as ordinary expiry for the trip, while any
                // other verifier code counts as a security denial.
                applyContinuationEventLocked("expired".equals(e.code)
                        ? ActiveTripContinuationPolicy.AccessEvent.ORDINARY_SIGNED_EXPIRY
                        : ActiveTripContinuationPolicy.AccessEvent.SECURITY_DENIAL);
                publicState = "expired".equals(e.code)
                        ? state("expired", false, persisted.optString("last_plan", null), 0,
                        "Термін доступу минув. Підключіться до інтернету, щоб оновити його.")
                        : state("signed_out", false, null, 0,
                        "Потрібно знову підтвердити вхід через Telegram.");
            } catch (final Exception e) {
                // Failures other than verification, such as an identity error, leave an unknown
                // denial and a generic error.
                verifiedLicense = null;
                applyContinuationEventLocked(ActiveTripContinuationPolicy.AccessEvent.UNKNOWN_DENIAL);
                publicState = state("error", false, null, 0,
                        "Не вдалося перевірити доступ.");
            }
        }
    }

    /**
     * Polls the challenge status on the executor. A confirmed challenge is exchanged for a license
     * in the same task, denied, cancelled or other final answers clear it, and pending keeps the
     * waiting state.
     */
    private void checkPendingChallenge() {
        if (!operationRunning.compareAndSet(false, true)) return;
        executor.execute(() -> {
            try {
                final JSONObject pending = pendingOrThrow();
                final long expiresAt = pending.optLong("expires_at", 0);
                // A challenge expired by wall clock is dropped without a network call.
                if (expiresAt <= System.currentTimeMillis() / 1000) {
                    clearPending();
                    dispatch(state("expired", false, null, 0,
                            "Посилання для входу застаріло. Створіть нове."));
                    return;
                }
                final String installProof = identity.installProof();
                final NavigatorAuthApiClient.Response response =
                        apiClient.challengeStatus(
                                pending.getString("challenge_id"),
                                pending.getString("poll_secret"),
                                installProof);
                // Any non-successful HTTP answer becomes an AuthServerException carrying the
                // server's error code.
                if (!response.isSuccessful()) throw serverException(response);
                final String status = response.json.optString("status", "");
                if ("confirmed".equals(status)) {
                    // Runs on the same worker thread while operationRunning is still held, so no
                    // other task can start mid-exchange.
                    exchangePending(pending, installProof);
                    return;
                }
                if (!"pending".equals(status)) {
                    clearPending();
                    // denied maps to blocked, cancelled to signed_out, and any other unknown
                    // status to expired.
                    dispatch("denied".equals(status)
                            ? state("blocked", false, null, 0,
                            "Доступ не надано. Зверніться до менеджера ExampleFleet.")
                            : "cancelled".equals(status)
                            ? state("signed_out", false, null, 0,
                            "Вхід скасовано. Спробуйте ще раз.")
                            : state("expired", false, null, 0,
                            "Посилання для входу вже недійсне. Створіть нове."));
                    return;
                }
                // Still pending; no automatic re-poll is scheduled, so the next onResume or retry
                // polls again.
                dispatch(state("waiting_telegram", false, null, expiresAt * 1000,
                        "Підтвердьте вхід у Telegram-боті ExampleFleet."));
            } catch (final Exception e) {
                dispatch(errorState(e,
                        "Не вдалося перевірити підтвердження. Спробуйте ще раз."));
            } finally {
                operationRunning.set(false);
            }
        });
    }

    /**
     * Proves possession of the device key: the signed message joins the fixed label, challenge id,
     * server nonce and key hash with newlines, and the poll secret and install proof go along with
     * it.
     */
    private void exchangePending(final JSONObject pending,
                                 final String installProof) throws Exception {
        final String challengeId = pending.getString("challenge_id");
        final String message = "RENVENIX-NAV-AUTH-V1\n"
                + challengeId + "\n"
                + pending.getString("server_nonce") + "\n"
                + identity.publicKeyHash();
        final String signature = identity.signBase64Url(message);
        final NavigatorAuthApiClient.Response response = apiClient.exchangeChallenge(
                challengeId, pending.getString("poll_secret"),
                installProof, signature);
        if (!response.isSuccessful()) throw serverException(response);
        // replacePending is true, so the consumed challenge is removed together with storing the
        // new license.
        acceptIssuedLicense(response.json, true);
    }

    /**
     * Skips when the last attempt was under an hour ago on the elapsed clock. With a previous
     * attempt at 10,000 ms, a call at 3,000,000 ms is skipped (2,990,000 < 3,600,000) and one at
     * 3,700,000 ms proceeds.
     */
    private void refreshLicense(final boolean showFailure) {
        final long now = SystemClock.elapsedRealtime();
        if (lastRefreshAttemptElapsedMs >= 0 &&
                now - lastRefreshAttemptElapsedMs < REFRESH_RETRY_MS) return;
        if (!operationRunning.compareAndSet(false, true)) return;
        // Recorded only after the flag is claimed, so a call skipped because another task runs
        // does not start the throttle.
        lastRefreshAttemptElapsedMs = now;
        executor.execute(() -> {
            try {
                final String refreshToken;
                synchronized (stateLock) {
                    refreshToken = persisted.optString("refresh_token", "");
                }
                // No token means nothing to refresh; the finally block still releases the flag.
                if (refreshToken.isEmpty()) return;
                // The token must decode to exactly 32 bytes; its SHA-256 hash goes into the signed
                // message while the raw token is sent separately.
                final String refreshHash = NavigatorDeviceIdentity.base64Url(
                        NavigatorDeviceIdentity.sha256(
                                decodeBase64Url(refreshToken, 32, 32)));
                final String keyHash = identity.publicKeyHash();
                // Plain wall-clock seconds, not the strictly increasing proof timestamp used for
                // chat, photo and logout proofs.
                final long timestamp = System.currentTimeMillis() / 1000;
                final String message = "RENVENIX-NAV-REFRESH-V1\n"
                        + timestamp + "\n"
                        + keyHash + "\n"
                        + refreshHash;
                final String signature = identity.signBase64Url(message);
                final NavigatorAuthApiClient.Response response =
                        apiClient.refreshLicense(refreshToken, keyHash,
                                timestamp, signature);
                if (response.isSuccessful()) {
                    acceptIssuedLicense(response.json, false);
                } else {
                    final String code = response.errorCode();
                    // Server codes treated as a final answer: the credentials are removed and the
                    // trip is moved on by an access event.
                    if ("invalid_refresh_token".equals(code)
                            || "blocked".equals(code)
                            || "blocked_account".equals(code)
                            || "access_expired".equals(code)
                            || "trial_expired".equals(code)
                            || "subscription_expired".equals(code)
                            || "no_entitlement".equals(code)) {
                        final boolean terminal;
                        final boolean recorded;
                        final String fallbackPlan;
                        synchronized (stateLock) {
                            // A terminal server answer drops the stored
                            // credentials at once.
                            if (explicitlySignedOut) {
                                // A logout during the request wipes the store again and dispatches
                                // nothing.
                                clearPersistedLocked();
                                return;
                            }
                            persisted.remove("refresh_token");
                            persisted.remove("license");
                            verifiedLicense = null;
                            final long nowMs = trustedNowMsLocked(false);
                            final long lastVerifiedExpiryMs =
                                    persisted.optLong(
                                            "last_verified_license_expiry_ms",
                                            0);
                            // Ordinary expiry needs a known last verified expiry, trusted time at
                            // or past it, and an expiry code. With a last expiry of 5,000,000 ms
                            // and trusted time of 5,000,001, trial_expired counts as ordinary; at
                            // 4,999,999 it counts as a denial, as blocked does whatever the time.
                            final boolean terminalOrdinary =
                                    lastVerifiedExpiryMs > 0
                                            && nowMs >= lastVerifiedExpiryMs
                                            && ("access_expired".equals(code)
                                            || "trial_expired".equals(code)
                                            || "subscription_expired"
                                            .equals(code));
                            // Records the event on the trip and saves the credential removal; if
                            // that write fails, the whole store is cleared instead.
                            recorded = persistSecurityBoundaryLocked(
                                    terminalOrdinary
                                            ? ActiveTripContinuationPolicy
                                            .AccessEvent.ORDINARY_SIGNED_EXPIRY
                                            : ActiveTripContinuationPolicy
                                            .AccessEvent.SECURITY_DENIAL);
                            fallbackPlan = persisted.optString(
                                    "last_plan", null);
                        }
                        // The user is told that the stop could not be saved, rather than being
                        // shown expired or blocked.
                        if (!recorded) {
                            dispatch(state("error", false, null, 0,
                                    "Доступ зупинено, але захищений стан не "
                                            + "вдалося зберегти. Не закривайте "
                                            + "застосунок і повторіть перевірку."));
                            return;
                        }
                        // Only the two blocked codes show the blocked state; the expiry and
                        // entitlement codes show expired with the last known plan.
                        terminal = "blocked".equals(code)
                                || "blocked_account".equals(code);
                        dispatch(state(terminal ? "blocked" : "expired", false,
                                fallbackPlan, 0,
                                terminal
                                        ? "Доступ заблоковано. Зверніться до "
                                        + "менеджера ExampleFleet."
                                        : "Термін доступу минув. Відкрийте Telegram, "
                                        + "щоб продовжити його."));
                    } else if (response.statusCode == 401
                            || response.statusCode == 403) {
                        // A 401/403 without a known error code is also treated
                        // as a rejection of the stored credentials.
                        final boolean recorded;
                        final String fallbackPlan;
                        synchronized (stateLock) {
                            persisted.remove("refresh_token");
                            persisted.remove("license");
                            verifiedLicense = null;
                            // An unexplained 401 or 403 moves the trip on as an unknown denial.
                            recorded = persistSecurityBoundaryLocked(
                                    ActiveTripContinuationPolicy
                                            .AccessEvent.UNKNOWN_DENIAL);
                            fallbackPlan = persisted.optString(
                                    "last_plan", null);
                        }
                        if (!recorded) {
                            dispatch(state("error", false, null, 0,
                                    "Доступ зупинено, але захищений стан не "
                                            + "вдалося зберегти. Не закривайте "
                                            + "застосунок і повторіть перевірку."));
                            return;
                        }
                        // The last plan stays in the state for display even though navigation is
                        // off.
                        dispatch(state("error", false, fallbackPlan, 0,
                                "Не вдалося підтвердити доступ. Увійдіть "
                                        + "через Telegram ще раз."));
                    } else if (showFailure) {
                        // Other server statuses are surfaced only when showFailure is set; a
                        // silent refresh leaves the current state unchanged.
                        throw serverException(response);
                    }
                }
            } catch (final Exception e) {
                // A silent refresh stays quiet on failure. A shown one also moves the trip on for
                // transport failures, though not for server errors.
                if (showFailure) {
                    synchronized (stateLock) {
                        if (!(e instanceof AuthServerException)) {
                            applyContinuationEventLocked(
                                    ActiveTripContinuationPolicy
                                            .AccessEvent.TRANSPORT_FAILURE);
                        }
                    }
                    dispatch(errorState(e,
                            "Немає зв’язку із сервісом доступу. Підключіть "
                                    + "інтернет і спробуйте ще раз."));
                }
            } finally {
                operationRunning.set(false);
            }
        });
    }

    /**
     * Checks the answer in order: issued status, a refresh token of exactly 32 bytes, a usable
     * server time, the token's signature at that server time, and agreement of the plan with the
     * token. Only after all of these are stored values touched.
     */
    private void acceptIssuedLicense(final JSONObject json,
                                     final boolean replacePending) throws Exception {
        if (!"issued".equals(json.optString("status", ""))) {
            throw new IllegalArgumentException("Invalid issue status");
        }
        final String token = json.optString("license", "");
        final String refresh = json.optString("refresh_token", "");
        requireBase64Url(refresh, 32, 32);
        final long serverTimeMs = parseServerTimeMs(json.opt("server_time"));
        if (serverTimeMs <= 0) {
            throw new IllegalArgumentException("Missing server time");
        }
        final String keyHash = identity.publicKeyHash();
        final NavigatorAuthTokenVerifier.VerifiedLicense license =
                tokenVerifier.verify(token, keyHash, serverTimeMs / 1000);
        final String plan = json.optString("plan", "");
        if (!license.plan.equals(plan)) {
            throw new IllegalArgumentException("Plan mismatch");
        }
        synchronized (stateLock) {
            // A logout that happened during the network call refuses the license, so it is never
            // stored.
            if (explicitlySignedOut) {
                throw new IllegalStateException(
                        "Authorization was cancelled by logout");
            }
            verifiedLicense = license;
            persisted.put("license", token);
            persisted.put("refresh_token", refresh);
            persisted.put("last_plan", license.plan);
            persisted.put("last_verified_license_expiry_ms",
                    license.expiresAtSeconds * 1000);
            if (replacePending) persisted.remove("pending");
            // Moves the trusted anchor forward to the server time when that is later than the
            // stored anchor.
            rememberTrustedTimeLocked(serverTimeMs);
            writePersistedLocked();
        }
        // offline is false because this license came straight from the server.
        dispatch(activeState(license, false));
    }

    private JSONObject pendingOrThrow() throws Exception {
        synchronized (stateLock) {
            final JSONObject pending = persisted.optJSONObject("pending");
            if (pending == null) throw new IllegalStateException("No pending challenge");
            // Copied so the caller can read it on the worker thread after the lock is released.
            return new JSONObject(pending.toString());
        }
    }

    private void clearPending() {
        synchronized (stateLock) {
            // After a logout, clearing a challenge wipes the whole store rather than rewriting it.
            if (explicitlySignedOut) {
                clearPersistedLocked();
                return;
            }
            persisted.remove("pending");
            writePersistedLocked();
        }
    }

    /**
     * Needs stateLock held. A licence past its expiry by trusted time is dropped here and the
     * expired state set; the callers notify outside the lock.
     */
    private boolean hasUsableLicenseLocked() {
        if (explicitlySignedOut || verifiedLicense == null) return false;
        // Whole-second comparison on trusted time. With expiresAtSeconds 1,700, a trusted time of
        // 1,699,999 ms gives 1,699 and is usable, while 1,700,000 ms gives 1,700 and drops the
        // license.
        if (trustedNowMsLocked(false) / 1000 < verifiedLicense.expiresAtSeconds) return true;
        verifiedLicense = null;
        publicState = state("expired", false, persisted.optString("last_plan", null), 0,
                "Термін доступу минув. Підключіться до інтернету, щоб оновити його.");
        return false;
    }

    /**
     * Locking wrapper for callers that do not already hold stateLock.
     */
    private long trustedNowMs(final boolean anchor) {
        synchronized (stateLock) {
            return trustedNowMsLocked(anchor);
        }
    }

    /**
     * Returns the largest of the wall clock, the stored anchor wall time and, on the same boot,
     * the anchor plus elapsed time since it. With anchor 1,000,000 at elapsed 50,000, elapsed now
     * 80,000 and a wall clock rolled back to 900,000, the result is 1,030,000; after a reboot it
     * would be 1,000,000.
     */
    private long trustedNowMsLocked(final boolean anchor) {
        final long wallNow = System.currentTimeMillis();
        final long elapsedNow = SystemClock.elapsedRealtime();
        final int bootCount = bootCount();
        final long anchorWall = persisted.optLong("trusted_wall_ms", 0);
        final long anchorElapsed = persisted.optLong("trusted_elapsed_ms", -1);
        final int anchorBootCount = persisted.optInt("trusted_boot_count", -1);
        long trusted = wallNow;
        if (anchorWall > 0) {
            trusted = Math.max(trusted, anchorWall);
            // Elapsed time counts only within one boot, so the boot count must match and the
            // elapsed clock must not have gone backwards.
            if (anchorBootCount == bootCount &&
                    anchorElapsed >= 0 && elapsedNow >= anchorElapsed) {
                trusted = Math.max(trusted,
                        anchorWall + (elapsedNow - anchorElapsed));
            }
        }
        // When anchoring, the result is stored as the new anchor and written immediately.
        if (anchor) rememberTrustedTimeLocked(trusted);
        return trusted;
    }

    /**
     * Builds the same expected minimum as trustedNowMsLocked and flags a rollback when the raw
     * wall clock plus the tolerance still falls below it. Without a stored anchor there is nothing
     * to compare with.
     */
    private boolean clockRollbackDetectedLocked() {
        final long anchorWall = persisted.optLong("trusted_wall_ms", 0);
        if (anchorWall <= 0) return false;
        final int anchorBootCount = persisted.optInt("trusted_boot_count", -1);
        final long anchorElapsed = persisted.optLong("trusted_elapsed_ms", -1);
        final long elapsedNow = SystemClock.elapsedRealtime();
        final long expectedMinimum = anchorBootCount == bootCount() &&
                anchorElapsed >= 0 && elapsedNow >= anchorElapsed
                ? anchorWall + (elapsedNow - anchorElapsed)
                : anchorWall;
        return System.currentTimeMillis() + CLOCK_ROLLBACK_TOLERANCE_MS <
                expectedMinimum;
    }

    /**
     * The stored wall time only grows through max, while the elapsed reading and boot count are
     * set to the current values, so later extrapolation starts from now.
     */
    private void rememberTrustedTimeLocked(final long wallNow) {
        final long current = persisted.optLong("trusted_wall_ms", 0);
        try {
            persisted.put("trusted_wall_ms", Math.max(current, wallNow));
            persisted.put("trusted_elapsed_ms", SystemClock.elapsedRealtime());
            persisted.put("trusted_boot_count", bootCount());
        } catch (final Exception ignored) {
            // A failed put leaves the earlier anchor fields unwritten to the store.
            return;
        }
        writePersistedLocked();
    }

    /**
     * Reads the global boot counter so elapsed-time anchors can be tied to one boot; any failure
     * returns -1.
     */
    private int bootCount() {
        try {
            return Settings.Global.getInt(activity.getContentResolver(),
                    Settings.Global.BOOT_COUNT);
        } catch (final Exception ignored) {
            return -1;
        }
    }

    /**
     * Active status with the license's plan and expiry in milliseconds; the message depends on the
     * plan. offline tells the UI whether this came from stored verification or a fresh server
     * answer.
     */
    private JSONObject activeState(final NavigatorAuthTokenVerifier.VerifiedLicense license,
                                   final boolean offline) {
        final String message = "fleet_free".equals(license.plan)
                ? "Водій ExampleFleet · безкоштовно"
                : "trial".equals(license.plan)
                ? "Пробний доступ · 72 години"
                : "Доступ активний";
        final JSONObject json = state("active", true, license.plan,
                license.expiresAtSeconds * 1000, message);
        try {
            json.put("offline", offline);
        } catch (final Exception ignored) {
            // The JSONObject setter cannot throw for a Boolean value.
        }
        return json;
    }

    /**
     * Server errors keep their code, while any other exception counts as network_error. Only the
     * blocked code gets its own state; everything else shows the caller's message.
     */
    private JSONObject errorState(final Exception error, final String fallback) {
        final String code = error instanceof AuthServerException
                ? ((AuthServerException) error).code : "network_error";
        return "blocked".equals(code)
                ? state("blocked", false, null, 0,
                "Доступ заблоковано. Зверніться до менеджера ExampleFleet.")
                : state("error", false, null, 0, fallback);
    }

    /**
     * Builds the public status JSON. A missing plan and an expiry of zero or less become JSON
     * null, and the continuation fields are added under the lock, which may already be held
     * because it is reentrant.
     */
    private JSONObject state(final String status, final boolean canNavigate,
                             final String plan, final long expiresAtMs,
                             final String message) {
        final JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            json.put("canNavigate", canNavigate);
            json.put("plan", plan == null ? JSONObject.NULL : plan);
            json.put("expiresAtMs", expiresAtMs > 0
                    ? expiresAtMs : JSONObject.NULL);
            json.put("message", message);
        } catch (final Exception ignored) {
            // Falls back to an empty object without the continuation fields.
            return new JSONObject();
        }
        synchronized (stateLock) {
            return withContinuationStateLocked(json);
        }
    }

    /**
     * Changes and returns the given object rather than a copy. mayStartNewTrip is computed from
     * the object's own canNavigate value together with the stored trip record.
     */
    private JSONObject withContinuationStateLocked(final JSONObject source) {
        final JSONObject json = source == null ? new JSONObject() : source;
        final ActiveTripContinuationPolicy.Record record = activeTripLocked();
        final boolean canNavigate = json.optBoolean("canNavigate", false);
        try {
            json.put("mayStartNewTrip",
                    ActiveTripContinuationPolicy.mayStartNewTrip(
                            canNavigate, record));
            json.put("mayFinishActiveTrip",
                    ActiveTripContinuationPolicy.mayFinishLive(record)
                            && recordMatchesThisInstallationLocked(record));
            final JSONObject continuation = new JSONObject();
            // With no trip the state is none, and region and revision are JSON null.
            continuation.put("state", record == null ? "none"
                    : modeName(record.mode));
            continuation.put("regionId", record == null
                    ? JSONObject.NULL : record.regionId);
            continuation.put("mapRevision", record == null
                    ? JSONObject.NULL : record.mapRevision);
            json.put("continuation", continuation);
        } catch (final Exception ignored) {
            // JSONObject setters cannot throw for these value types.
        }
        return json;
    }

    /**
     * Rebuilds the trip record from persisted JSON and returns null when any field is malformed,
     * so a damaged entry reads as no trip. Any mode other than live, including a missing one, is
     * read as static_only.
     */
    private ActiveTripContinuationPolicy.Record activeTripLocked() {
        final JSONObject trip = persisted == null
                ? null : persisted.optJSONObject(ACTIVE_TRIP_KEY);
        if (trip == null || trip.optInt("schema_version", -1) != 1) return null;
        final String tripId = trip.optString("trip_id", "");
        final long generation = trip.optLong("generation", -1);
        final String packageName = trip.optString("package_name", "");
        final String deviceKeyHash = trip.optString("device_key_hash", "");
        final String installProof = trip.optString("install_proof", "");
        final String regionId = trip.optString("region_id", "");
        final String mapRevision = trip.optString("map_revision", "");
        final String destinationHash = trip.optString("destination_hash", "");
        final ActiveTripContinuationPolicy.Mode mode =
                "live".equals(trip.optString("mode", "static_only"))
                        ? ActiveTripContinuationPolicy.Mode.LIVE
                        : ActiveTripContinuationPolicy.Mode.STATIC_ONLY;
        // The trip id must be 36 hex or dash characters, the length of a UUID string, and the
        // three hashes must be 32 to 96 base64url characters.
        if (!tripId.matches("[0-9a-f-]{36}")
                || generation <= 0
                || !"ua.renvenix.navigator".equals(packageName)
                || !deviceKeyHash.matches("[A-Za-z0-9_-]{32,96}")
                || !installProof.matches("[A-Za-z0-9_-]{32,96}")
                || !regionId.matches("odesa_(city|oblast)")
                || !mapRevision.matches("pack-v2-[0-9a-f]{32}")
                || !destinationHash.matches("[A-Za-z0-9_-]{32,96}")) {
            return null;
        }
        return new ActiveTripContinuationPolicy.Record(tripId, generation,
                packageName, deviceKeyHash, installProof, regionId, mapRevision,
                destinationHash, mode);
    }

    /**
     * Supplies the record's own id, generation and destination hash as receipt values together
     * with the current identity's key hash and install proof; an exception from the identity
     * counts as no match.
     */
    private boolean recordMatchesThisInstallationLocked(
            final ActiveTripContinuationPolicy.Record record) {
        if (record == null) return false;
        try {
            return ActiveTripContinuationPolicy.matchesReceipt(
                    record, record.tripId, record.generation,
                    record.destinationHash, "ua.renvenix.navigator",
                    identity.publicKeyHash(), identity.installProof());
        } catch (final Exception ignored) {
            return false;
        }
    }

    /**
     * Persists a security-driven access event, falling back to clearing the
     * entire secure store if that fails. Must be called while stateLock is
     * held.
     */
    private boolean persistSecurityBoundaryLocked(
            final ActiveTripContinuationPolicy.AccessEvent event) {
        // Refuses to run unless the current thread holds stateLock; callers report false as a
        // failure to save the stopped state.
        if (!Thread.holdsLock(stateLock)) return false;
        if (applyContinuationEventLocked(event)) return true;
        // The continuation state could not be written; wipe the whole store
        // instead.
        return clearPersistedLocked();
    }

    /**
     * Asks the policy for the trip's next mode after an access event. NONE deletes the trip and
     * other modes rewrite its mode field. With no trip, the store is still written so any
     * credential changes made by the caller are saved. Returns whether the write succeeded.
     */
    @SuppressWarnings("UnusedReturnValue")
    private boolean applyContinuationEventLocked(
            final ActiveTripContinuationPolicy.AccessEvent event) {
        final ActiveTripContinuationPolicy.Record record = activeTripLocked();
        final ActiveTripContinuationPolicy.Mode next =
                ActiveTripContinuationPolicy.afterAccessEvent(record, event);
        if (record == null) return writePersistedLocked();
        if (next == ActiveTripContinuationPolicy.Mode.NONE) {
            persisted.remove(ACTIVE_TRIP_KEY);
        } else {
            final JSONObject trip = persisted.optJSONObject(ACTIVE_TRIP_KEY);
            if (trip != null) {
                try {
                    trip.put("mode", modeName(next));
                } catch (final Exception ignored) {
                    return false;
                }
            }
        }
        return writePersistedLocked();
    }

    /**
     * Every mode other than LIVE is named static_only.
     */
    private static String modeName(
            final ActiveTripContinuationPolicy.Mode mode) {
        return mode == ActiveTripContinuationPolicy.Mode.LIVE
                ? "live" : "static_only";
    }

    /**
     * Receipt shape handed to callers, with camelCase keys, unlike the snake_case keys of the
     * persisted trip; the mode is passed in rather than read from the record.
     */
    private JSONObject receiptJson(
            final ActiveTripContinuationPolicy.Record record,
            final String mode) throws Exception {
        final JSONObject receipt = new JSONObject();
        receipt.put("schemaVersion", 1);
        receipt.put("tripId", record.tripId);
        receipt.put("generation", record.generation);
        receipt.put("destinationHash", record.destinationHash);
        receipt.put("regionId", record.regionId);
        receipt.put("mapRevision", record.mapRevision);
        receipt.put("mode", mode);
        return receipt;
    }

    /**
     * Rebuilds the persisted trip entry from a record, holding the fields activeTripLocked reads
     * back.
     */
    private static JSONObject recordJson(
            final ActiveTripContinuationPolicy.Record record) throws Exception {
        final JSONObject trip = new JSONObject();
        trip.put("schema_version", 1);
        trip.put("trip_id", record.tripId);
        trip.put("generation", record.generation);
        trip.put("package_name", record.packageName);
        trip.put("device_key_hash", record.deviceKeyHash);
        trip.put("install_proof", record.installProof);
        trip.put("region_id", record.regionId);
        trip.put("map_revision", record.mapRevision);
        trip.put("destination_hash", record.destinationHash);
        trip.put("mode", modeName(record.mode));
        return trip;
    }

    /**
     * Counts UTF-8 bytes, so each Cyrillic character counts as two. Null, empty and over-limit
     * strings are rejected: {} at 2 bytes passes and 4,097 bytes fails.
     */
    private static JSONObject boundedJson(final String value,
                                          final int maxBytes)
            throws Exception {
        if (value == null) throw new IllegalArgumentException("Missing JSON");
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length == 0 || bytes.length > maxBytes) {
            throw new IllegalArgumentException("Invalid JSON size");
        }
        return new JSONObject(value);
    }

    /**
     * Hashes a canonical string of a fixed label, region, revision and the destination coordinates
     * as integer degrees times 10^7, so other fields in the destination JSON do not change the
     * hash. The JSON's region and revision must equal the ones passed in.
     */
    private static String destinationHash(final String destinationJson,
                                          final String regionId,
                                          final String mapRevision)
            throws Exception {
        final JSONObject destination = boundedJson(
                destinationJson, MAX_TRIP_BINDING_BYTES);
        if (destination.optInt("schemaVersion", -1) != 1
                || !regionId.equals(destination.optString("regionId", ""))
                || !mapRevision.equals(
                        destination.optString("mapRevision", ""))) {
            throw new IllegalArgumentException("Trip binding mismatch");
        }
        // A missing coordinate reads as Long.MIN_VALUE and then fails the range check below.
        final long latE7 = destination.optLong(
                "destinationLatE7", Long.MIN_VALUE);
        final long lonE7 = destination.optLong(
                "destinationLonE7", Long.MIN_VALUE);
        // Latitude must lie within ±900,000,000 and longitude within ±1,800,000,000; for example
        // 46.5 degrees is stored as 465,000,000 and passes.
        if (latE7 < -900_000_000L || latE7 > 900_000_000L
                || lonE7 < -1_800_000_000L || lonE7 > 1_800_000_000L) {
            throw new IllegalArgumentException("Invalid destination coordinate");
        }
        final String canonical =
                "RENVENIX-NAV-TRIP-DEST-V1\n"
                        + regionId + '\n'
                        + mapRevision + '\n'
                        + latE7 + '\n'
                        + lonE7;
        return NavigatorDeviceIdentity.base64Url(
                MessageDigest.getInstance("SHA-256")
                        .digest(canonical.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Only the chat, photo and logout labels are accepted; the refresh token must decode to
     * exactly 32 bytes and is hashed with SHA-256 for the message.
     */
    private DeviceProof createDeviceProof(
            final String refreshToken,
            final String purpose) throws Exception {
        if (!"RENVENIX-NAV-CHAT-V1".equals(purpose)
                && !"RENVENIX-NAV-PHOTO-V1".equals(purpose)
                && !"RENVENIX-NAV-LOGOUT-V1".equals(purpose)) {
            throw new IllegalArgumentException("Unsupported proof purpose");
        }
        final String refreshHash = NavigatorDeviceIdentity.base64Url(
                NavigatorDeviceIdentity.sha256(
                        decodeBase64Url(refreshToken, 32, 32)));
        final String keyHash = identity.publicKeyHash();
        // Comes from the monotonic counter, so two proofs made within one second get different
        // timestamps.
        final long timestamp = nextDeviceProofTimestampSeconds();
        // The purpose label is part of the signed message, so a proof made
        // for one purpose cannot be reused for another.
        final String message = purpose + "\n"
                + timestamp + "\n"
                + keyHash + "\n"
                + refreshHash;
        return new DeviceProof(refreshToken, keyHash, timestamp,
                identity.signBase64Url(message));
    }

    /**
     * Returns a strictly increasing proof timestamp, even when several proofs
     * are created within the same wall clock second. It is not used for
     * license checks.
     */
    private long nextDeviceProofTimestampSeconds() {
        synchronized (stateLock) {
            // Starting from 1,000 with the wall clock also at 1,000 seconds gives 1,001, a second
            // call in that second gives 1,002, and a wall clock of 1,010 then gives 1,010.
            return lastDeviceProofTimestampSeconds =
                    Math.max(System.currentTimeMillis() / 1000,
                            lastDeviceProofTimestampSeconds + 1);
        }
    }

    private boolean writePersistedLocked() {
        // Returns false instead of writing when called without stateLock.
        if (!Thread.holdsLock(stateLock)) return false;
        // Nothing is written to the secure store after shutdown.
        if (shutdown) return false;
        return secureStore.write(persisted);
    }

    private boolean clearPersistedLocked() {
        // Same lock and shutdown guards as writePersistedLocked; returns whether the secure store
        // reported a successful clear.
        if (!Thread.holdsLock(stateLock)) return false;
        if (shutdown) return false;
        return secureStore.clear();
    }

    /**
     * Read under the lock so the UI thread sees the value set by shutdown.
     */
    private boolean isShutdown() {
        synchronized (stateLock) {
            return shutdown;
        }
    }

    /**
     * Shutdown is checked before posting and again on the UI thread, since it may happen in
     * between. The state is copied when the task runs, so the listener sees the latest state
     * rather than the one at call time.
     */
    private void notifyCurrentState() {
        if (listener == null) return;
        synchronized (stateLock) {
            if (shutdown) return;
        }
        activity.runOnUiThread(() -> {
            final JSONObject value;
            synchronized (stateLock) {
                if (shutdown) return;
                value = copyPublicStateLocked();
            }
            listener.onState(value);
        });
    }

    private JSONObject copyPublicStateLocked() {
        try {
            // Copied through a string round trip so the listener cannot change publicState;
            // failure yields an empty object.
            return new JSONObject(publicState.toString());
        } catch (final Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Entry point for state changes reported by background tasks and link opening. After sign-out
     * only signed_out states pass, so late results from running tasks do not replace the
     * signed-out screen.
     */
    private void dispatch(final JSONObject value) {
        synchronized (stateLock) {
            if (shutdown) return;
            if (explicitlySignedOut &&
                    !"signed_out".equals(value.optString("status", ""))) return;
            publicState = withContinuationStateLocked(value);
        }
        notifyCurrentState();
    }

    /**
     * Validated again in the non-login mode just before launch. A missing app to handle the link
     * and any other failure each set their own error state.
     */
    private void openExternalUrl(final String value) {
        if (isShutdown()) return;
        try {
            final String validated = validateBotUrl(value, false);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(validated)));
        } catch (final ActivityNotFoundException e) {
            dispatch(state("error", false, null, 0,
                    "Встановіть Telegram або відкрийте посилання у браузері."));
        } catch (final Exception e) {
            dispatch(state("error", false, null, 0, "Не вдалося відкрити Telegram."));
        }
    }

    /**
     * Accepts only https, the exact bot host and path, no explicit port, user info or fragment,
     * and a raw query that is exactly one allowed start value. The login mode allows only nav_
     * followed by 20 to 96 base64url characters; the other mode also allows navigator_access.
     */
    private static String validateBotUrl(final String value,
                                         final boolean requireLogin)
            throws Exception {
        final URI uri = new URI(value);
        final String query = uri.getRawQuery();
        // Matching the raw query means percent-encoded text fails, because % is outside the
        // allowed character class; adding :443 to the host fails the port check.
        final boolean queryAllowed = requireLogin
                ? query != null && query.matches("start=nav_[A-Za-z0-9_-]{20,96}")
                : query != null && query.matches(
                        "start=(nav_[A-Za-z0-9_-]{20,96}|navigator_access)");
        if (!"https".equalsIgnoreCase(uri.getScheme()) ||
                !BOT_HOST.equalsIgnoreCase(uri.getHost()) ||
                !BOT_PATH.equals(uri.getPath()) ||
                uri.getPort() != -1 ||
                uri.getUserInfo() != null ||
                uri.getFragment() != null ||
                !queryAllowed) {
            throw new IllegalArgumentException("Invalid Telegram URL");
        }
        // Preserve the exact opaque raw query approved above.
        return uri.toASCIIString();
    }

    /**
     * String.matches requires the whole value to fit the pattern; null is rejected the same way as
     * a mismatch.
     */
    private static String requirePattern(final String value,
                                         final String pattern,
                                         final String label) {
        if (value == null || !value.matches(pattern)) {
            throw new IllegalArgumentException("Invalid " + label);
        }
        return value;
    }

    /**
     * Validates by decoding and discarding the bytes, then returns the original text.
     */
    private static String requireBase64Url(final String value,
                                           final int min,
                                           final int max) {
        decodeBase64Url(value, min, max);
        return value;
    }

    /**
     * The character check rejects padding, plus signs, slashes and empty input before decoding. 32
     * bytes correspond to 43 characters without padding.
     */
    private static byte[] decodeBase64Url(final String value,
                                          final int min,
                                          final int max) {
        if (value == null || !value.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException("Invalid base64url");
        }
        final byte[] decoded = Base64.decode(
                value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        if (decoded.length < min || decoded.length > max) {
            throw new IllegalArgumentException("Invalid base64url length");
        }
        return decoded;
    }

    /**
     * Numbers up to 10,000,000,000 count as seconds: 1,700,000,000 becomes 1,700,000,000,000 ms,
     * while a 13-digit value is kept as milliseconds. Strings of 10 digits count as seconds and 11
     * to 13 digits as milliseconds; other text must be an ISO-8601 instant, and failures give -1,
     * which the caller rejects.
     */
    private static long parseServerTimeMs(final Object value) {
        if (value instanceof Number) {
            final long number = ((Number) value).longValue();
            return number <= 10_000_000_000L ? number * 1000 : number;
        }
        if (!(value instanceof String)) return -1;
        final String text = ((String) value).trim();
        if (text.matches("[0-9]{10,13}")) {
            final long number = Long.parseLong(text);
            return text.length() <= 10 ? number * 1000 : number;
        }
        try {
            return Instant.parse(text).toEpochMilli();
        } catch (final DateTimeParseException ignored) {
            return -1;
        }
    }

    /**
     * Carries the server's error code, which errorState and the refresh failure handling use to
     * tell server rejections from transport failures.
     */
    private static final class AuthServerException extends Exception {
        final String code;

        AuthServerException(final String code) {
            super(code);
            this.code = code;
        }
    }

    /**
     * Commits one location correction; returns whether the commit succeeded.
     */
    interface ActiveTripLocationCorrectionCommitter {
        /**
         * Called while stateLock is held, after the policy has approved the correction.
         */
        boolean commit();
    }

    private static AuthServerException serverException(
            final NavigatorAuthApiClient.Response response) {
        // The code is whatever the response reports as its error code.
        return new AuthServerException(response.errorCode());
    }
}
