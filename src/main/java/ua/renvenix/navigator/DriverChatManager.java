/*
 * Keeps a drivers' chat in sync with a server and hands JSON state snapshots to one listener.
 * Caller-facing methods (refresh, send, sign-out, clear) change state under one lock and pass
 * network work to a single background thread, so fetches and sends run one at a time in the order
 * they were queued. A session generation counter goes up on sign-out or clear. Queued tasks
 * compare it with the value they captured and drop their results once it has moved on. Messages
 * from the server and from disk go through the same sanitizers, are capped at 100 and aged out
 * after a day, and are saved in private preferences. A short-lived chat token is obtained with a
 * device proof and reused until shortly before it expires.
 */
package ua.renvenix.navigator;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns a scheduler thread that runs the periodic prune, so shutdown() must be called
 * to stop it and refuse further work.
 */
final class DriverChatManager {
    /**
     * Receives a copy of each published state on the thread that published it: the worker thread
     * for network results, the caller's thread for validation, busy and sign-out states.
     */
    interface Listener { void onState(JSONObject state); }

    private static final String PREFERENCES = "renvenix_driver_chat_cache";
    /**
     * Both keys are removed together whenever preferences are cleared.
     */
    private static final String CACHE_KEY = "messages_v1";
    private static final String CACHE_TIME_KEY = "updated_at_ms_v1";
    /**
     * The cache is pruned once a minute so expired messages and locations disappear without a
     * refresh.
     */
    private static final long CACHE_PRUNE_INTERVAL_MS = 60_000L;
    /**
     * Messages sent more than 24 hours before now are dropped.
     */
    private static final long MESSAGE_RETENTION_MS = 24L * 60L * 60L * 1000L;
    /**
     * Fixed floor: any parsed time below it, including the -1 returned for unparseable input,
     * marks a message invalid.
     */
    private static final long MIN_MESSAGE_TIMESTAMP_MS = 1_577_836_800_000L;
    /**
     * Message times more than a day ahead are rejected, and the same one-day limit caps how far
     * ahead a chat token may expire.
     */
    private static final long MAX_FUTURE_MESSAGE_MS = 24L * 60L * 60L * 1000L;
    /**
     * A shared location stays visible at most one hour after the message was sent.
     */
    private static final long LOCATION_VISIBILITY_MS = 60L * 60L * 1000L;
    /**
     * Measured in UTF-8 bytes; a larger cache is neither loaded nor written.
     */
    private static final int MAX_CACHE_BYTES = 256 * 1024;
    private static final int MAX_MESSAGES = 100;
    /**
     * Counted in code points, so a character outside the Basic Multilingual Plane counts as one.
     */
    private static final int MAX_MESSAGE_CODE_POINTS = 500;
    private static final long DEFAULT_TOKEN_LIFETIME_MS = 2L * 60L * 1000L;
    /**
     * A token is treated as expired 15 seconds before its stated expiry, so a request is not sent
     * with a token that is about to lapse.
     */
    private static final long TOKEN_EXPIRY_SKEW_MS = 15_000L;
    /**
     * Bounding box used for both outgoing and incoming locations: latitude 45.05 to 48.23,
     * longitude 28.21 to 31.30.
     */
    private static final double ODESA_MIN_LAT = 45.0531988d;
    private static final double ODESA_MAX_LAT = 48.2332855d;
    private static final double ODESA_MIN_LON = 28.2139355d;
    private static final double ODESA_MAX_LON = 31.3049776d;

    private final NavigatorAuthManager authManager;
    private final NavigatorAuthApiClient apiClient;
    /**
     * One thread means network tasks and prunes never overlap, and each task sees the results of
     * the one before it.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set while a refresh is queued or running so repeated refresh calls do not pile up; cleared
     * in the task's finally block or when queuing fails.
     */
    private final AtomicBoolean refreshQueued = new AtomicBoolean(false);
    /**
     * Same guard for sends: at most one outgoing message is pending at a time.
     */
    private final AtomicBoolean sendQueued = new AtomicBoolean(false);
    private final Listener listener;
    private final SharedPreferences preferences;
    /**
     * Guards every mutable field below; the worker thread and caller threads both read and write
     * them.
     */
    private final Object lock = new Object();

    /**
     * Kept only in memory, never persisted, and cleared on sign-out, clear and shutdown.
     */
    private String chatToken;
    private long chatTokenExpiresAtMs;
    private JSONArray cachedMessages;
    private long cacheUpdatedAtMs;
    /**
     * Incremented by clearCache and handleSignedOut; every task captures it before queuing and
     * publishes or stores only while it is unchanged.
     */
    private long sessionGeneration;
    /**
     * Last state given to the listener; stateJson rebuilds its message list from the cache but
     * keeps its status and text.
     */
    private JSONObject publicState;
    private boolean shutdown;

    /**
     * Reads the cache synchronously on the constructing thread, then sets an initial state:
     * "offline" when cached messages exist, "idle" when none, "signed_out" without access.
     */
    DriverChatManager(Context context, NavigatorAuthManager authManager, Listener listener) {
        this.authManager = authManager;
        this.listener = listener;
        this.apiClient = new NavigatorAuthApiClient();
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.cachedMessages = readCachedMessages();
        this.cacheUpdatedAtMs = preferences.getLong(CACHE_TIME_KEY, 0L);

        boolean canUse = authManager != null && authManager.canUseNavigator();
        this.publicState = buildState(
            canUse ? (cachedMessages.length() > 0 ? "offline" : "idle") : "signed_out",
            canUse,
            canUse
                ? "Підключіться до інтернету, щоб оновити чат."
                : "Увійдіть через Telegram.",
            cachedMessages,
            cacheUpdatedAtMs
        );
        // With a fixed delay each prune starts a minute after the previous one ended; it shares
        // the worker with network tasks, so it waits behind a slow request.
        executor.scheduleWithFixedDelay(
            this::pruneExpiredCache,
            CACHE_PRUNE_INTERVAL_MS,
            CACHE_PRUNE_INTERVAL_MS,
            TimeUnit.MILLISECONDS
        );
    }

    /**
     * Prunes and persists first, so the returned JSON never lists messages that have aged out
     * since the last publish.
     */
    String stateJson() {
        synchronized (lock) {
            pruneCacheLocked(System.currentTimeMillis(), true);
            publicState = copyStateWithMessages(publicState, cachedMessages, cacheUpdatedAtMs);
            return publicState.toString();
        }
    }

    /**
     * Publishes "loading" at once on the caller's thread, then fetches on the worker; a call made
     * while a refresh is pending returns without publishing anything.
     */
    void refresh() {
        if (!hasAccess()) {
            handleSignedOut();
            return;
        }
        if (!refreshQueued.compareAndSet(false, true)) {
            return;
        }
        long generation = generationSnapshot();
        publishIfCurrent(generation, buildState(
            "loading",
            true,
            "Оновлюємо повідомлення…",
            messagesSnapshot(),
            cacheUpdatedAt()
        ));
        // Failures include non-success responses, token errors and an ended session;
        // publishNetworkFailure ignores the ended-session case because the generation no longer
        // matches.
        if (!queue(() -> {
            try {
                fetchMessages(true, generation);
            } catch (Exception exception) {
                publishNetworkFailure(generation);
            } finally {
                refreshQueued.set(false);
            }
        })) {
            // Queuing fails only after shutdown; resetting the flag keeps later calls from being
            // blocked by a task that never ran.
            refreshQueued.set(false);
        }
    }

    /**
     * Returns true when the send was queued, not when it was delivered; delivery is reported only
     * through published states.
     */
    boolean send(String payload) {
        JSONObject outgoing;
        // Validation runs before the access check, so a malformed payload reports its own error
        // even for a signed-out user.
        try {
            outgoing = validateOutgoingPayload(payload);
        } catch (IllegalArgumentException exception) {
            publish(buildState("error", hasAccess(), exception.getMessage(), messagesSnapshot(), cacheUpdatedAt()));
            return false;
        }

        if (!hasAccess()) {
            handleSignedOut();
            return false;
        }
        // A second send while one is pending publishes "sending" with canSend false and is
        // discarded; the pending send continues.
        if (!sendQueued.compareAndSet(false, true)) {
            publish(buildState(
                "sending",
                false,
                "Попереднє повідомлення ще надсилається.",
                messagesSnapshot(),
                cacheUpdatedAt()
            ));
            return false;
        }

        long generation = generationSnapshot();
        boolean queued = queue(() -> {
            try {
                NavigatorAuthApiClient.Response response;
                try {
                    // Re-checked on the worker because a sign-out or clear may have happened while
                    // the task waited in the queue.
                    if (!isCurrentGeneration(generation)) {
                        return;
                    }
                    publishIfCurrent(generation, buildState(
                        "sending",
                        false,
                        "Надсилаємо повідомлення…",
                        messagesSnapshot(),
                        cacheUpdatedAt()
                    ));
                    // A 401 gets one retry with a freshly created token before the response is
                    // judged.
                    response = sendWithFreshSession(outgoing, true, generation);
                    if (!response.isSuccessful()) {
                        throw new ChatException(response.errorCode());
                    }
                } catch (Exception exception) {
                    JSONArray messages = messagesSnapshot();
                    publishIfCurrent(generation, buildState(
                        messages.length() > 0 ? "offline" : "error",
                        hasAccess(),
                        "Не вдалося надіслати повідомлення. Перевірте інтернет і спробуйте ще раз.",
                        messages,
                        cacheUpdatedAt()
                    ));
                    return;
                }

                // From here the server has accepted the message, so failures in merging or the
                // follow-up fetch change only the status text and never report a failed send.
                try {
                    mergeSentMessage(response.json.optJSONObject("message"), generation);
                    publishIfCurrent(generation, buildState(
                        "ready",
                        true,
                        "Повідомлення надіслано.",
                        messagesSnapshot(),
                        cacheUpdatedAt()
                    ));
                    try {
                        // The follow-up fetch replaces the merged cache with the server's list
                        // when it succeeds.
                        fetchMessages(true, generation);
                    } catch (Exception ignored) {
                        publishIfCurrent(generation, buildState(
                            "ready",
                            true,
                            "Повідомлення надіслано. Нові повідомлення з\u2019являться пізніше.",
                            messagesSnapshot(),
                            cacheUpdatedAt()
                        ));
                    }
                } catch (Exception ignored) {
                    publishIfCurrent(generation, buildState(
                        "ready",
                        true,
                        "Повідомлення надіслано. Нові повідомлення з\u2019являться пізніше.",
                        messagesSnapshot(),
                        cacheUpdatedAt()
                    ));
                }
            } finally {
                sendQueued.set(false);
            }
        });
        if (!queued) {
            sendQueued.set(false);
        }
        return queued;
    }

    /**
     * Only losing access acts here; regaining access waits for the next refresh.
     */
    void onAuthStateChanged(boolean canUse) {
        if (!canUse) {
            handleSignedOut();
        }
    }

    /**
     * Raising the generation makes any queued or running task drop its results, so a late fetch
     * cannot put the cleared messages back.
     */
    void clearCache() {
        long generation;
        synchronized (lock) {
            generation = ++sessionGeneration;
            cachedMessages = new JSONArray();
            cacheUpdatedAtMs = 0L;
            chatToken = null;
            chatTokenExpiresAtMs = 0L;
            preferences.edit().clear().apply();
        }
        // Read after the lock is released; it only decides between an "idle" and a "signed_out"
        // state for the new generation.
        boolean canUse = hasAccess();
        publishIfCurrent(generation, buildState(
            canUse ? "idle" : "signed_out",
            canUse,
            canUse ? "Чат очищено." : "Увійдіть через Telegram.",
            new JSONArray(),
            0L
        ));
    }

    /**
     * Same reset as clearCache, but the state is always "signed_out" with sending disabled.
     */
    void handleSignedOut() {
        long generation;
        synchronized (lock) {
            generation = ++sessionGeneration;
            cachedMessages = new JSONArray();
            cacheUpdatedAtMs = 0L;
            chatToken = null;
            chatTokenExpiresAtMs = 0L;
            preferences.edit().clear().apply();
        }
        publishIfCurrent(generation, buildState(
            "signed_out",
            false,
            "Увійдіть через Telegram, щоб відкрити чат водіїв.",
            new JSONArray(),
            0L
        ));
    }

    /**
     * shutdownNow interrupts a running task, and publishIfCurrent, publish and queue all check the
     * flag, so nothing reaches the listener afterwards; the disk cache is left in place.
     */
    void shutdown() {
        synchronized (lock) {
            shutdown = true;
            chatToken = null;
            chatTokenExpiresAtMs = 0L;
        }
        executor.shutdownNow();
    }

    private boolean hasAccess() {
        return authManager != null && authManager.canUseNavigator();
    }

    /**
     * Checks the flag under the same lock that shutdown() sets it with; the catch covers the
     * executor rejecting work on its own.
     */
    private boolean queue(Runnable task) {
        synchronized (lock) {
            if (shutdown) {
                return false;
            }
            try {
                executor.execute(task);
                return true;
            } catch (RejectedExecutionException ignored) {
                return false;
            }
        }
    }

    /**
     * retryUnauthorized is true only on the first call, so a second 401 falls through to the
     * success check and is thrown.
     */
    private void fetchMessages(boolean retryUnauthorized, long generation) throws Exception {
        if (!isCurrentGeneration(generation)) {
            return;
        }
        String token = ensureChatToken(generation);
        NavigatorAuthApiClient.Response response = apiClient.getChatMessages(token);
        if (response.statusCode == 401 && retryUnauthorized) {
            invalidateToken(generation);
            fetchMessages(false, generation);
            return;
        }
        if (!response.isSuccessful()) {
            throw new ChatException(response.errorCode());
        }

        // The server list replaces the cache outright rather than being merged with it.
        JSONArray messages = sanitizeMessageList(response.json.optJSONArray("messages"));
        long updatedAt = System.currentTimeMillis();
        synchronized (lock) {
            // The result is stored only if the session is still current and access has not been
            // lost while the request was in flight.
            if (shutdown || generation != sessionGeneration || !hasAccess()) {
                return;
            }
            cachedMessages = messages;
            cacheUpdatedAtMs = updatedAt;
            persistCacheLocked();
        }
        publishIfCurrent(generation, buildState(
            "ready",
            true,
            messages.length() == 0 ? "Повідомлень поки немає." : "Чат оновлено.",
            messages,
            updatedAt
        ));
    }

    /**
     * Removes any cached entry with the same id or client id and appends the server's copy, so the
     * echo of a sent message replaces an earlier copy of it; re-sanitizing then keeps the newest
     * 100.
     */
    private void mergeSentMessage(JSONObject message, long generation) {
        long now = System.currentTimeMillis();
        JSONObject sanitized = sanitizeMessage(message, now);
        if (sanitized == null) {
            return;
        }
        synchronized (lock) {
            if (shutdown || generation != sessionGeneration || !hasAccess()) {
                return;
            }
            // persist is false here because the merged list is persisted just below.
            pruneCacheLocked(now, false);
            JSONArray messages = new JSONArray();
            for (int index = 0; index < cachedMessages.length(); index++) {
                JSONObject existing = cachedMessages.optJSONObject(index);
                if (existing != null && !sameMessageIdentity(existing, sanitized)) {
                    messages.put(existing);
                }
            }
            messages.put(sanitized);
            cachedMessages = sanitizeMessageList(messages, now);
            cacheUpdatedAtMs = now;
            persistCacheLocked();
        }
    }

    /**
     * Matches on id first, then on client id; empty values never match, so two entries without ids
     * are never treated as one.
     */
    private static boolean sameMessageIdentity(JSONObject a, JSONObject b) {
        String aId = optionalString(a, "id");
        String bId = optionalString(b, "id");
        if (!aId.isEmpty() && aId.equals(bId)) {
            return true;
        }
        String aClientId = optionalString(a, "clientId");
        String bClientId = optionalString(b, "clientId");
        return !aClientId.isEmpty() && aClientId.equals(bClientId);
    }

    /**
     * The isNull check keeps a stored JSON null from being read through optString as the text
     * "null".
     */
    private static String optionalString(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return "";
        }
        return json.optString(key, "");
    }

    /**
     * Returns the last response whether or not it succeeded; callers check isSuccessful
     * themselves.
     */
    private NavigatorAuthApiClient.Response sendWithFreshSession(JSONObject payload, boolean retryUnauthorized, long generation) throws Exception {
        String token = ensureChatToken(generation);
        NavigatorAuthApiClient.Response response = apiClient.sendChatMessage(token, payload);
        if (response.statusCode == 401 && retryUnauthorized) {
            invalidateToken(generation);
            return sendWithFreshSession(payload, false, generation);
        }
        return response;
    }

    /**
     * Reuses the cached token while more than 15 seconds remain; otherwise requests a new one
     * outside the lock so other callers are not blocked during the network call.
     */
    private String ensureChatToken(long generation) throws Exception {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            if (shutdown || generation != sessionGeneration) {
                throw new IllegalStateException("Chat is closed");
            }
            if (chatToken != null && now + TOKEN_EXPIRY_SKEW_MS < chatTokenExpiresAtMs) {
                return chatToken;
            }
        }

        NavigatorAuthManager.DeviceProof proof = authManager.createChatSessionProof();
        NavigatorAuthApiClient.Response response = apiClient.createChatSession(
            proof.refreshToken,
            proof.deviceKeyHash,
            proof.timestampSeconds,
            proof.deviceSignature
        );
        if (!response.isSuccessful()) {
            throw new ChatException(response.errorCode());
        }
        String token = response.json.optString("chat_token", "");
        // A missing token_type counts as "Bearer"; any other type is rejected.
        if (!isValidChatToken(token) || !"Bearer".equalsIgnoreCase(response.json.optString("token_type", "Bearer"))) {
            throw new IllegalArgumentException("Invalid chat session");
        }
        // Expiry example: with now at 1,000,000 ms, no expires_at (parsed as -1) and expires_in
        // 300, expiresAt becomes 1,300,000, and the token is reused only while now is below
        // 1,285,000.
        long expiresAt = parseTimestampMs(response.json.opt("expires_at"));
        long expiresInSeconds = response.json.optLong("expires_in", -1L);
        // expires_in is used only between 1 second and one day; when both fields are valid the
        // earlier expiry wins.
        if (expiresInSeconds > 0L && expiresInSeconds <= 86_400L) {
            long fromNow = now + expiresInSeconds * 1_000L;
            if (expiresAt <= now) {
                expiresAt = fromNow;
            } else {
                expiresAt = Math.min(expiresAt, fromNow);
            }
        }
        if (expiresAt <= now) {
            expiresAt = now + DEFAULT_TOKEN_LIFETIME_MS;
        }
        // An expiry more than a day ahead fails the session instead of being clamped.
        if (expiresAt > now + MAX_FUTURE_MESSAGE_MS) {
            throw new IllegalArgumentException("Invalid chat session expiry");
        }

        // The new token is kept only if the session that asked for it is still current and still
        // has access.
        synchronized (lock) {
            if (shutdown || generation != sessionGeneration || !hasAccess()) {
                throw new IllegalStateException("Chat is closed");
            }
            chatToken = token;
            chatTokenExpiresAtMs = expiresAt;
            return chatToken;
        }
    }

    /**
     * Clears only for the current generation, so an old task cannot discard a newer session's
     * token.
     */
    private void invalidateToken(long generation) {
        synchronized (lock) {
            if (generation != sessionGeneration) {
                return;
            }
            chatToken = null;
            chatTokenExpiresAtMs = 0L;
        }
    }

    /**
     * Falls back to the cached messages with an "offline" status when there are any, otherwise
     * reports "error".
     */
    private void publishNetworkFailure(long generation) {
        if (!isCurrentGeneration(generation)) {
            return;
        }
        JSONArray messages = messagesSnapshot();
        publishIfCurrent(generation, buildState(
            messages.length() > 0 ? "offline" : "error",
            hasAccess(),
            messages.length() > 0
                ? "Немає зв’язку. Показано останні збережені повідомлення."
                : "Чат недоступний без інтернету.",
            messages,
            cacheUpdatedAt()
        ));
    }

    /**
     * Not tied to a generation: used for validation and busy states from the caller's thread, and
     * the listener is called outside the lock, so these may interleave with worker states.
     */
    private void publish(JSONObject state) {
        synchronized (lock) {
            if (shutdown) {
                return;
            }
            publicState = state;
        }
        notifyListener(state);
    }

    /**
     * A state is published only for the session that produced it. Stale tasks are dropped
     * silently. The listener is told under the lock, so a state from an older session cannot
     * reach it after a newer session's state.
     */
    private void publishIfCurrent(long generation, JSONObject state) {
        synchronized (lock) {
            if (shutdown || generation != sessionGeneration) {
                return;
            }
            publicState = state;
            notifyListener(state);
        }
    }

    /**
     * The string round trip gives the listener its own deep copy, so changes it makes cannot reach
     * publicState; a copy failure delivers an empty object.
     */
    private void notifyListener(JSONObject state) {
        if (listener == null) {
            return;
        }
        JSONObject snapshot;
        try {
            snapshot = new JSONObject(state.toString());
        } catch (JSONException exception) {
            snapshot = new JSONObject();
        }
        listener.onState(snapshot);
    }

    /**
     * Notifies only when the prune actually changed the cache; the copy is taken under the lock
     * and delivered after it is released.
     */
    private void pruneExpiredCache() {
        JSONObject state;
        synchronized (lock) {
            if (shutdown || !pruneCacheLocked(System.currentTimeMillis(), true)) {
                return;
            }
            publicState = copyStateWithMessages(publicState, cachedMessages, cacheUpdatedAtMs);
            try {
                state = new JSONObject(publicState.toString());
            } catch (JSONException exception) {
                state = new JSONObject();
            }
        }
        notifyListener(state);
    }

    /**
     * Caller must hold the lock. Change is detected by comparing serialized forms, which also
     * catches a location that expired while its message stayed.
     */
    private boolean pruneCacheLocked(long now, boolean persist) {
        JSONArray sanitized = sanitizeMessageList(cachedMessages, now);
        if (sanitized.toString().equals(cachedMessages.toString())) {
            return false;
        }
        cachedMessages = sanitized;
        if (persist) {
            persistCacheLocked();
        }
        return true;
    }

    /**
     * Keeps status, canSend and text from the previous state and replaces only the messages and
     * update time.
     */
    private static JSONObject copyStateWithMessages(JSONObject state, JSONArray messages, long updatedAtMs) {
        if (state == null) {
            return buildState("idle", false, "", messages, updatedAtMs);
        }
        return buildState(
            state.optString("status", "idle"),
            state.optBoolean("canSend", false),
            state.optString("message", ""),
            messages,
            updatedAtMs
        );
    }

    /**
     * Prunes before copying, so snapshots used in published states never include expired entries.
     */
    private JSONArray messagesSnapshot() {
        synchronized (lock) {
            pruneCacheLocked(System.currentTimeMillis(), true);
            try {
                return new JSONArray(cachedMessages.toString());
            } catch (JSONException exception) {
                return new JSONArray();
            }
        }
    }

    private long cacheUpdatedAt() {
        synchronized (lock) {
            return cacheUpdatedAtMs;
        }
    }

    private long generationSnapshot() {
        synchronized (lock) {
            return sessionGeneration;
        }
    }

    private boolean isCurrentGeneration(long generation) {
        synchronized (lock) {
            return !shutdown && generation == sessionGeneration;
        }
    }

    /**
     * An oversize cache is ignored but left stored; unparseable JSON clears both keys. A valid
     * cache that changes when sanitized is rewritten in its normalized form.
     */
    private JSONArray readCachedMessages() {
        String cached = preferences.getString(CACHE_KEY, null);
        if (cached == null || cached.isEmpty() || cached.getBytes(StandardCharsets.UTF_8).length > MAX_CACHE_BYTES) {
            return new JSONArray();
        }
        try {
            JSONArray sanitized = sanitizeMessageList(new JSONArray(cached));
            String normalized = sanitized.toString();
            if (!normalized.equals(cached)) {
                preferences.edit().putString(CACHE_KEY, normalized).apply();
            }
            return sanitized;
        } catch (JSONException exception) {
            preferences.edit().clear().apply();
            return new JSONArray();
        }
    }

    /**
     * When the serialized list exceeds the byte limit, both keys are cleared instead of a partial
     * list being written.
     */
    private void persistCacheLocked() {
        String encoded = cachedMessages.toString();
        if (encoded.getBytes(StandardCharsets.UTF_8).length > MAX_CACHE_BYTES) {
            preferences.edit().clear().apply();
            return;
        }
        preferences.edit()
            .putString(CACHE_KEY, encoded)
            .putLong(CACHE_TIME_KEY, cacheUpdatedAtMs)
            .apply();
    }

    /**
     * The payload is capped at 8,192 UTF-8 bytes before parsing. A client id may come as clientId
     * or client_id; a missing or non-UUID value is replaced with a random UUID, and the output
     * always uses snake_case keys.
     */
    static JSONObject validateOutgoingPayload(String payload) {
        if (payload == null || payload.isEmpty() || payload.getBytes(StandardCharsets.UTF_8).length > 8_192) {
            throw new IllegalArgumentException("Введіть повідомлення до 500 символів.");
        }
        try {
            JSONObject json = new JSONObject(payload);
            String text = validatedOutgoingText(json.optString("text", ""));
            String clientId = json.optString("clientId", json.optString("client_id", ""))
                .toLowerCase(Locale.ROOT);
            // Accepts lowercase UUIDs of versions 1 to 5 with the RFC 4122 variant digit 8, 9, a
            // or b.
            if (!clientId.matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")) {
                clientId = UUID.randomUUID().toString();
            }

            JSONObject outgoing = new JSONObject();
            outgoing.put("client_id", clientId);
            outgoing.put("text", text);

            // A location that is present but not an object is rejected rather than silently
            // dropped; longitude may come as lon or lng and is always sent as lon.
            if (json.has("location") && !json.isNull("location")) {
                JSONObject locationValue = json.optJSONObject("location");
                if (locationValue == null) {
                    throw new IllegalArgumentException("Не вдалося визначити геопозицію.");
                }
                double latitude = locationValue.optDouble("lat", Double.NaN);
                double longitude = locationValue.has("lon")
                    ? locationValue.optDouble("lon", Double.NaN)
                    : locationValue.optDouble("lng", Double.NaN);
                if (!isValidOdesaCoordinate(latitude, longitude)) {
                    throw new IllegalArgumentException("Можна надіслати точку лише в Одесі або області.");
                }
                JSONObject location = new JSONObject();
                location.put("lat", latitude);
                location.put("lon", longitude);
                outgoing.put("location", location);
            }
            return outgoing;
        } catch (JSONException exception) {
            throw new IllegalArgumentException("Не вдалося прочитати повідомлення.");
        }
    }

    /**
     * CRLF becomes LF and the text is trimmed before counting, so "  hi\r\n" becomes "hi" with 2
     * code points.
     */
    private static String validatedOutgoingText(String text) {
        String prepared = text == null ? "" : text.replace("\r\n", "\n").trim();
        int length = prepared.codePointCount(0, prepared.length());
        if (length < 1 || length > MAX_MESSAGE_CODE_POINTS || containsUnsafeControl(prepared)) {
            throw new IllegalArgumentException("Введіть повідомлення до 500 символів.");
        }
        return prepared;
    }

    /**
     * Uses the current time for the age and future checks.
     */
    static JSONArray sanitizeMessageList(JSONArray source) {
        return sanitizeMessageList(source, System.currentTimeMillis());
    }

    /**
     * Only the last 100 source entries are examined, so invalid entries among them leave fewer
     * than 100; with 150 entries, indices 50 to 149 are checked.
     */
    private static JSONArray sanitizeMessageList(JSONArray source, long now) {
        JSONArray sanitized = new JSONArray();
        if (source == null) {
            return sanitized;
        }
        int start = Math.max(0, source.length() - MAX_MESSAGES);
        for (int index = start; index < source.length(); index++) {
            JSONObject message = sanitizeMessage(source.optJSONObject(index), now);
            if (message != null) {
                sanitized.put(message);
            }
        }
        return sanitized;
    }

    /**
     * Accepts snake_case server fields and camelCase cache fields but always writes camelCase, so
     * cached data passes through it again unchanged. Returns null when there is neither an id nor
     * a client id, when the text is empty, or when the time is outside the allowed window.
     */
    private static JSONObject sanitizeMessage(JSONObject source, long now) {
        if (source == null) {
            return null;
        }
        try {
            String id = safeIdentifier(source.optString("id", ""), 128);
            String clientId = safeIdentifier(
                source.has("client_id") ? source.optString("client_id", "") : source.optString("clientId", ""),
                128
            );
            if (id.isEmpty()) {
                id = clientId;
            }
            if (id.isEmpty()) {
                return null;
            }
            String text = sanitizeIncomingText(source.optString("text", ""));
            if (text.isEmpty()) {
                return null;
            }
            // "author" is preferred over "authorName"; a name that is empty after cleaning becomes
            // the default.
            String authorName = safeDisplayText(source.has("author")
                ? source.optString("author", "Водій")
                : source.optString("authorName", "Водій"), 80);
            if (authorName.isEmpty()) {
                authorName = "Водій";
            }
            // created_at is preferred over sentAtMs; a missing or unparseable value parses to -1
            // and fails the floor check.
            long sentAtMs = parseTimestampMs(source.has("created_at") ? source.opt("created_at") : source.opt("sentAtMs"));
            if (sentAtMs < MIN_MESSAGE_TIMESTAMP_MS
                || sentAtMs < now - MESSAGE_RETENTION_MS
                || sentAtMs > now + MAX_FUTURE_MESSAGE_MS) {
                return null;
            }

            JSONObject message = new JSONObject();
            message.put("id", id);
            message.put("clientId", clientId.isEmpty() ? JSONObject.NULL : clientId);
            String authorId = safeIdentifier(source.optString("authorId", ""), 128);
            message.put("authorId", authorId.isEmpty() ? JSONObject.NULL : authorId);
            message.put("authorName", authorName);
            message.put("text", text);
            message.put("sentAtMs", sentAtMs);
            // "mine" from the server is preferred over the cached "isOwn" flag.
            message.put("isOwn", source.has("mine")
                ? source.optBoolean("mine", false)
                : source.optBoolean("isOwn", false));
            JSONObject location = sanitizeIncomingLocation(source.optJSONObject("location"), sentAtMs, now);
            message.put("location", location == null ? JSONObject.NULL : location);
            return message;
        } catch (JSONException exception) {
            return null;
        }
    }

    /**
     * Expiry is the earliest of the stated expiry, sent time plus an hour and now plus an hour. A
     * missing expiry parses to -1 and so drops the location; sent 30 minutes ago with expiry two
     * hours ahead, the location expires 30 minutes from now.
     */
    private static JSONObject sanitizeIncomingLocation(JSONObject source, long sentAtMs, long now) throws JSONException {
        if (source == null) {
            return null;
        }
        double latitude = source.optDouble("lat", Double.NaN);
        double longitude = source.has("lon")
            ? source.optDouble("lon", Double.NaN)
            : source.optDouble("lng", Double.NaN);
        if (!isValidOdesaCoordinate(latitude, longitude)) {
            return null;
        }
        JSONObject location = new JSONObject();
        location.put("lat", latitude);
        location.put("lon", longitude);

        long expiresAtMs = parseTimestampMs(source.has("expires_at") ? source.opt("expires_at") : source.opt("expiresAtMs"));
        expiresAtMs = Math.min(expiresAtMs, Math.min(safeAdd(sentAtMs, LOCATION_VISIBILITY_MS), safeAdd(now, LOCATION_VISIBILITY_MS)));
        if (expiresAtMs <= now) {
            return null;
        }
        location.put("expiresAtMs", expiresAtMs);
        return location;
    }

    /**
     * Unlike the outgoing check it returns an empty string instead of throwing, which makes
     * sanitizeMessage drop the message.
     */
    private static String sanitizeIncomingText(String text) {
        String prepared = text == null ? "" : text.replace("\r\n", "\n").trim();
        if (containsUnsafeControl(prepared)) {
            return "";
        }
        int length = prepared.codePointCount(0, prepared.length());
        return length < 1 || length > MAX_MESSAGE_CODE_POINTS ? "" : prepared;
    }

    /**
     * Length is counted in chars; a value with any character outside the allowed set is rejected
     * whole, not stripped.
     */
    private static String safeIdentifier(String value, int maximumLength) {
        if (value == null || value.length() > maximumLength) {
            return "";
        }
        return value.matches("[A-Za-z0-9._:-]+") ? value : "";
    }

    /**
     * Collapses whitespace runs to single spaces and truncates at the limit instead of rejecting;
     * offsetByCodePoints keeps surrogate pairs whole at the cut.
     */
    private static String safeDisplayText(String value, int maximumCodePoints) {
        if (value == null || containsUnsafeControl(value)) {
            return "";
        }
        String prepared = value.trim().replaceAll("\\s+", " ");
        int length = prepared.codePointCount(0, prepared.length());
        if (length > maximumCodePoints) {
            return prepared.substring(0, prepared.offsetByCodePoints(0, maximumCodePoints));
        }
        return prepared;
    }

    /**
     * Walks by code point and rejects ISO controls other than newline and tab, lone surrogates
     * (codePointAt returns them unpaired), zero-width space, and directional marks, embeddings,
     * overrides and isolates.
     */
    private static boolean containsUnsafeControl(String value) {
        for (int index = 0; index < value.length(); ) {
            int codePoint = value.codePointAt(index);
            if (Character.isISOControl(codePoint)
                && codePoint != '\n'
                && codePoint != '\t') {
                return true;
            }
            int type = Character.getType(codePoint);
            if (type == Character.SURROGATE
                || codePoint == 0x061C
                || codePoint == 0x200B
                || codePoint == 0x200E
                || codePoint == 0x200F
                || (codePoint >= 0x202A && codePoint <= 0x202E)
                || (codePoint >= 0x2066 && codePoint <= 0x2069)) {
                return true;
            }
            index += Character.charCount(codePoint);
        }
        return false;
    }

    /**
     * The finite checks reject the NaN that the optDouble fallbacks produce for missing
     * coordinates.
     */
    private static boolean isValidOdesaCoordinate(double latitude, double longitude) {
        return Double.isFinite(latitude)
            && Double.isFinite(longitude)
            && latitude >= ODESA_MIN_LAT
            && latitude <= ODESA_MAX_LAT
            && longitude >= ODESA_MIN_LON
            && longitude <= ODESA_MAX_LON;
    }

    private static boolean isValidChatToken(String value) {
        return value != null
            && value.length() >= 24
            && value.length() <= 4_096
            && value.matches("[A-Za-z0-9._~-]+");
    }

    /**
     * Numbers above 10^10 are milliseconds and smaller ones seconds, so 2,000,000,000 becomes
     * 2,000,000,000,000. Digit strings of 10 characters are seconds and 11 to 13 are milliseconds;
     * other strings are parsed as ISO-8601 instants, and anything else gives -1.
     */
    private static long parseTimestampMs(Object value) {
        if (value instanceof Number) {
            long number = ((Number) value).longValue();
            return number > 10_000_000_000L ? number : number * 1_000L;
        }
        if (!(value instanceof String)) {
            return -1L;
        }
        String raw = ((String) value).trim();
        if (raw.matches("[0-9]{10,13}")) {
            try {
                long number = Long.parseLong(raw);
                return raw.length() <= 10 ? number * 1_000L : number;
            } catch (NumberFormatException exception) {
                return -1L;
            }
        }
        try {
            return Instant.parse(raw).toEpochMilli();
        } catch (DateTimeParseException exception) {
            return -1L;
        }
    }

    /**
     * Saturates at Long.MAX_VALUE instead of wrapping; correct only for a non-negative right
     * operand, which every caller passes.
     */
    private static long safeAdd(long left, long right) {
        return left <= Long.MAX_VALUE - right ? left + right : Long.MAX_VALUE;
    }

    /**
     * Messages are deep-copied so later cache changes do not alter a published state; a
     * non-positive time is written as JSON null.
     */
    private static JSONObject buildState(
        String status,
        boolean canSend,
        String message,
        JSONArray messages,
        long lastUpdatedAtMs
    ) {
        JSONObject json = new JSONObject();
        try {
            json.put("schemaVersion", 1);
            json.put("status", status);
            json.put("canSend", canSend);
            json.put("lastUpdatedAtMs", lastUpdatedAtMs > 0L ? lastUpdatedAtMs : JSONObject.NULL);
            json.put("message", message);
            json.put("messages", new JSONArray(messages.toString()));
        } catch (JSONException ignored) {
            return new JSONObject();
        }
        return json;
    }

    /**
     * Carries the server's error code, or "chat_error" when there is none; callers catch it as a
     * plain Exception and never read the code.
     */
    private static final class ChatException extends Exception {
        ChatException(String code) {
            super(code == null ? "chat_error" : code);
        }
    }
}
