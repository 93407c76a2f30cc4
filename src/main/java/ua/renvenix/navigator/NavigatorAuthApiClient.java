/*
 * Builds one JSON body per endpoint and sends every call through the private request method. That
 * method checks the path, the pairing of method and body, and the shape of any bearer token before
 * a connection opens, then writes the body with a fixed length and returns the status with the
 * parsed JSON. Licence refresh, logout and chat session use the same device-proof body and differ
 * only by path, while the two chat message calls authenticate with a bearer chat token. Non-2xx
 * answers come back as a Response; a redirect, transport failure, oversized body or unparsable
 * JSON throws.
 */
package ua.renvenix.navigator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * HTTPS JSON client of the sign-in, licence and driver chat service: one fixed host, a fixed set
 * of paths, redirects refused and bounded bodies, in the manner of PhotoLocationApiClient.
 */
final class NavigatorAuthApiClient {
    private static final String HOST = "route-service.example";
    private static final String CHALLENGE_PATH = "/navigator-auth/v1/challenge";
    private static final String CHALLENGE_STATUS_PATH = "/navigator-auth/v1/challenge/status";
    private static final String CHALLENGE_EXCHANGE_PATH = "/navigator-auth/v1/challenge/exchange";
    private static final String LICENSE_REFRESH_PATH = "/navigator-auth/v1/license/refresh";
    private static final String SESSION_LOGOUT_PATH = "/navigator-auth/v1/session/logout";
    private static final String CHAT_SESSION_PATH = "/navigator-auth/v1/chat/session";
    private static final String CHAT_MESSAGES_PATH = "/navigator-auth/v1/chat/messages";
    // Arrays.asList rather than Set.of, which needs API 30 (minSdk is 26).
    private static final List<String> PATHS = Arrays.asList(CHALLENGE_PATH, CHALLENGE_STATUS_PATH,
            CHALLENGE_EXCHANGE_PATH, LICENSE_REFRESH_PATH, SESSION_LOGOUT_PATH,
            CHAT_SESSION_PATH, CHAT_MESSAGES_PATH);
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    /**
     * The read timeout bounds each blocking read on the connection, not the whole exchange.
     */
    private static final int READ_TIMEOUT_MS = 20_000;
    // A chat message is at most 8 KiB before validation; the other bodies are a few keys.
    private static final int MAX_REQUEST_BYTES = 16 * 1_024;
    // The message list (up to 100 messages of 500 code points) is the largest answer.
    private static final int MAX_RESPONSE_BYTES = 512 * 1_024;

    /**
     * Status code plus parsed body; request always passes a non-null object, empty when the server
     * sent nothing.
     */
    static final class Response {
        final int statusCode;
        final JSONObject json;

        Response(final int statusCode, final JSONObject json) {
            this.statusCode = statusCode;
            this.json = json;
        }

        /**
         * A 3xx never reaches a Response, because request throws on it first.
         */
        boolean isSuccessful() {
            return statusCode >= 200 && statusCode < 300;
        }

        /**
         * For example, {"error":{"code":"rate_limited"}} gives "rate_limited", while {} or
         * {"error":"x"} (not an object) gives "server_error".
         */
        String errorCode() {
            final JSONObject error = json.optJSONObject("error");
            return error != null ? error.optString("code", "server_error") : "server_error";
        }
    }

    @NonNull
    Response createChallenge(final String publicKey, final String keyHash,
                             final String installProof) throws Exception {
        final JSONObject body = new JSONObject();
        body.put("device_public_key", publicKey);
        body.put("device_key_hash", keyHash);
        body.put("install_proof", installProof);
        return request("POST", CHALLENGE_PATH, body, null);
    }

    /** The poll secret travels in the body, never in the URL, so it stays out of server logs. */
    @NonNull
    Response challengeStatus(final String challengeId, final String pollSecret,
                             final String installProof) throws Exception {
        final JSONObject body = new JSONObject();
        body.put("challenge_id", challengeId);
        body.put("poll_secret", pollSecret);
        body.put("install_proof", installProof);
        return request("POST", CHALLENGE_STATUS_PATH, body, null);
    }

    /**
     * Same three fields as the status poll, plus device_signature.
     */
    @NonNull
    Response exchangeChallenge(final String challengeId, final String pollSecret,
                               final String installProof, final String signature) throws Exception {
        final JSONObject body = new JSONObject();
        body.put("challenge_id", challengeId);
        body.put("poll_secret", pollSecret);
        body.put("install_proof", installProof);
        body.put("device_signature", signature);
        return request("POST", CHALLENGE_EXCHANGE_PATH, body, null);
    }

    /**
     * Refresh, logout and chat session all send deviceProofBody and differ only by path.
     */
    @NonNull
    Response refreshLicense(final String refreshToken, final String keyHash,
                            final long timestampSeconds, final String signature) throws Exception {
        return request("POST", LICENSE_REFRESH_PATH,
                deviceProofBody(refreshToken, keyHash, timestampSeconds, signature), null);
    }

    @NonNull
    Response logoutSession(final String refreshToken, final String keyHash,
                           final long timestampSeconds, final String signature) throws Exception {
        return request("POST", SESSION_LOGOUT_PATH,
                deviceProofBody(refreshToken, keyHash, timestampSeconds, signature), null);
    }

    @NonNull
    Response createChatSession(final String refreshToken, final String keyHash,
                               final long timestampSeconds, final String signature) throws Exception {
        return request("POST", CHAT_SESSION_PATH,
                deviceProofBody(refreshToken, keyHash, timestampSeconds, signature), null);
    }

    /**
     * GET with no body; the chat token goes only in the Authorization header and must pass
     * isValidBearerToken.
     */
    @NonNull
    Response getChatMessages(@NonNull final String chatToken) throws Exception {
        return request("GET", CHAT_MESSAGES_PATH, null, chatToken);
    }

    @NonNull
    Response sendChatMessage(@NonNull final String chatToken,
                             @NonNull final JSONObject payload) throws Exception {
        // The payload is sent as given; only its serialised size is checked, against
        // MAX_REQUEST_BYTES.
        return request("POST", CHAT_MESSAGES_PATH, payload, chatToken);
    }

    private static JSONObject deviceProofBody(final String refreshToken, final String keyHash,
                                              final long timestampSeconds,
                                              final String signature) throws Exception {
        final JSONObject body = new JSONObject();
        body.put("refresh_token", refreshToken);
        body.put("device_key_hash", keyHash);
        // The timestamp is put as a JSON number, not a string.
        body.put("timestamp", timestampSeconds);
        body.put("device_signature", signature);
        return body;
    }

    /**
     * GET goes without a body, POST needs one; only the known paths are reachable.
     */
    @NonNull
    private Response request(
            @NonNull final String method,
            @NonNull final String path,
            @Nullable final JSONObject body,
            @Nullable final String bearerToken
    ) throws Exception {
        // Any path outside the seven constants fails here, before a URL is built.
        if (!PATHS.contains(path)) {
            throw new IOException("Unsupported auth endpoint");
        }
        // Throws when the two sides agree: "POST" with a null body gives true == true, and "GET"
        // with a body gives false == false.
        if ("POST".equals(method) == (body == null)) {
            throw new IOException("Invalid auth request");
        }
        // Checked before use, so a malformed token never reaches the Authorization header.
        if (bearerToken != null && !isValidBearerToken(bearerToken)) {
            throw new IOException("Invalid auth credential");
        }
        // Serialised once, so the size check and the fixed streaming length use the same byte
        // count.
        final byte[] requestBytes = body == null
                ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        // For example, 16384 bytes pass and 16385 fail; the bytes are zeroed before the throw.
        if (requestBytes.length > MAX_REQUEST_BYTES) {
            Arrays.fill(requestBytes, (byte) 0);
            throw new IOException("Invalid auth request size");
        }
        final URL url = new URL("https://" + HOST + path);
        // Host and path are constants, so this second check guards the string concatenation above.
        validateUrl(url, path);
        final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // Redirects are not followed, so refresh and chat credentials are never resent to another
        // location; 3xx fails below.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        // Asks for an uncompressed body, so the bytes readLimited counts are the body itself.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "Waypoint-Route-Android/0.25.3-owner.1");
        if (bearerToken != null) {
            connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body is streamed with this exact length, so the write must deliver exactly
            // requestBytes.length bytes.
            connection.setFixedLengthStreamingMode(requestBytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(requestBytes);
            } catch (Throwable e) {
                connection.disconnect();
                throw e;
            } finally {
                // Runs whether the write succeeded or failed.
                Arrays.fill(requestBytes, (byte) 0);
            }
        }
        try {
            final int statusCode = connection.getResponseCode();
            // Any 3xx fails instead of being read as an answer.
            if (statusCode >= 300 && statusCode < 400) {
                throw new IOException("Auth redirect rejected");
            }
            // Non-2xx bodies come from the error stream, which can be null; they are then parsed
            // as an empty object, so errorCode() falls back to "server_error".
            final InputStream stream = statusCode >= 200 && statusCode < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            // A null error stream becomes an empty array, parsed below as an empty object.
            final byte[] responseBytes = stream != null
                    ? readLimited(stream, MAX_RESPONSE_BYTES)
                    : new byte[0];
            try {
                // A non-empty body that is not a JSON object throws JSONException; the inner
                // finally still zeroes the bytes and the outer one disconnects.
                final JSONObject json = responseBytes.length == 0
                        ? new JSONObject()
                        : new JSONObject(new String(responseBytes, StandardCharsets.UTF_8));
                return new Response(statusCode, json);
            } finally {
                Arrays.fill(responseBytes, (byte) 0);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * For example, a 23-character token fails on length, and one containing '+' or '/' fails the
     * pattern; the length checks run first, so the regex only sees bounded strings.
     */
    private static boolean isValidBearerToken(@Nullable final String value) {
        // Same rule as DriverChatManager applies to the chat token it stores.
        return value != null
                && value.length() >= 24
                && value.length() <= 4_096
                && value.matches("[A-Za-z0-9._~-]+");
    }

    private static void validateUrl(@NonNull final URL url, @NonNull final String expectedPath) throws IOException {
        // Accepts only https to HOST on the default port with exactly the expected path and no
        // query, fragment or user info.
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || !HOST.equalsIgnoreCase(url.getHost())
                || url.getPort() != -1
                || !expectedPath.equals(url.getPath())
                || url.getQuery() != null
                || url.getRef() != null
                || url.getUserInfo() != null) {
            throw new IOException("Invalid auth URL");
        }
    }

    private static byte[] readLimited(@NonNull final InputStream input, final int maxBytes) throws IOException {
        // Listing the input in try-with-resources closes the caller's stream as well.
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[4_096];
            int read;
            while ((read = source.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
                // Checked after each chunk, so memory can pass maxBytes by at most one 4096-byte
                // read before failing; exactly 524288 bytes pass and 524289 fail.
                if (output.size() > maxBytes) {
                    throw new IOException("Auth response is too large");
                }
            }
            return output.toByteArray();
        }
    }
}
