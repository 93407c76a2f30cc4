/*
 * Sends JSON POST requests over HTTPS to two fixed endpoints on one host: one creates a photo
 * session without credentials, and the other submits a locate request with a bearer token. Both go
 * through post, which checks the path, token and body size, then opens a connection that does not
 * follow redirects or use caches. It streams the body with a fixed length and reads at most 64 KiB
 * of response into a JSONObject. The request bytes are zero-filled after writing, the response
 * bytes after parsing, and the connection is disconnected after the exchange.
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

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PhotoLocationApiClient {
    private static final String HOST = "route-service.example";
    private static final String SESSION_PATH = "/navigator-auth/v1/photo/session";
    private static final String LOCATE_PATH = "/navigator-photo/v1/locate";
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final int READ_TIMEOUT_MS = 25_000;
    private static final int MAX_SESSION_REQUEST_BYTES = 64 * 1_024;
    private static final int MAX_LOCATE_REQUEST_BYTES = 5 * 1_048_576;
    private static final int MAX_RESPONSE_BYTES = 64 * 1_024;

    /**
     * Status code plus parsed body; the body is an empty JSONObject when the server sent nothing.
     */
    static final class Response {
        final int statusCode;
        final JSONObject json;

        Response(final int statusCode, final JSONObject json) {
            this.statusCode = statusCode;
            this.json = json;
        }

        boolean isSuccessful() {
            return statusCode >= 200 && statusCode < 300;
        }

        /**
         * Falls back to "server_error" when there is no "error" object or it has no "code".
         */
        String errorCode() {
            final JSONObject error = json.optJSONObject("error");
            return error != null ? error.optString("code", "server_error") : "server_error";
        }
    }

    @NonNull
    Response createSession(@NonNull final JSONObject body) throws Exception {
        return post(SESSION_PATH, body, null, MAX_SESSION_REQUEST_BYTES);
    }

    @NonNull
    Response locate(@NonNull final JSONObject body, @NonNull final String bearerToken) throws Exception {
        return post(LOCATE_PATH, body, bearerToken, MAX_LOCATE_REQUEST_BYTES);
    }

    @NonNull
    private Response post(
            @NonNull final String path,
            @NonNull final JSONObject body,
            @Nullable final String bearerToken,
            final int maxRequestBytes
    ) throws Exception {
        // Rejects any path other than the two constants before anything is encoded.
        if (!SESSION_PATH.equals(path) && !LOCATE_PATH.equals(path)) {
            throw new IOException("Unsupported photo endpoint");
        }
        if (body == null) {
            throw new IOException("Missing photo request");
        }
        // A null token means no Authorization header is sent; a non-null token must pass
        // isValidBearerToken.
        if (bearerToken != null && !isValidBearerToken(bearerToken)) {
            throw new IOException("Invalid photo credential");
        }
        final byte[] requestBytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // An empty or oversize body is refused: session bodies are capped at 64 KiB and locate
        // bodies at 5 MiB.
        if (requestBytes.length == 0 || requestBytes.length > maxRequestBytes) {
            Arrays.fill(requestBytes, (byte) 0);
            throw new IOException("Invalid photo request size");
        }
        final URL url = new URL("https://" + HOST + path);
        // Re-parses the built URL and checks that it still names exactly the expected scheme, host
        // and path.
        validateUrl(url, path);
        final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // Redirects are not followed here, and 3xx answers are turned into an error below.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept", "application/json");
        // Asking for identity encoding means the response is not compressed, so readLimited counts
        // the body's real size.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty(
                "User-Agent",
                "Waypoint-Route-Android/0.25.3-owner.1"
        );
        if (bearerToken != null) {
            connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
        }
        // Sends a Content-Length equal to the byte count and streams the body without buffering it
        // in the connection.
        connection.setFixedLengthStreamingMode(requestBytes.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(requestBytes);
        } catch (Throwable e) {
            connection.disconnect();
            throw e;
        } finally {
            Arrays.fill(requestBytes, (byte) 0);
        }
        try {
            final int statusCode = connection.getResponseCode();
            if (statusCode >= 300 && statusCode < 400) {
                throw new IOException("Photo redirect rejected");
            }
            // 2xx bodies come from getInputStream and others from getErrorStream, which may return
            // null; null gives an empty body.
            final InputStream stream = statusCode >= 200 && statusCode < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            final byte[] responseBytes = stream != null
                    ? readLimited(stream, MAX_RESPONSE_BYTES)
                    : new byte[0];
            try {
                // A non-empty body that is not valid JSON throws JSONException out of post.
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
     * Accepts 24 to 4,096 characters drawn only from letters, digits, '.', '_', '~' and '-'.
     */
    private static boolean isValidBearerToken(@Nullable final String value) {
        return value != null
                && value.length() >= 24
                && value.length() <= 4_096
                && value.matches("[A-Za-z0-9._~-]+");
    }

    private static void validateUrl(@NonNull final URL url, @NonNull final String expectedPath) throws IOException {
        // The port must be unset (-1), and the URL must have no query, fragment or user info.
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || !HOST.equalsIgnoreCase(url.getHost())
                || url.getPort() != -1
                || !expectedPath.equals(url.getPath())
                || url.getQuery() != null
                || url.getRef() != null
                || url.getUserInfo() != null) {
            throw new IOException("Invalid photo URL");
        }
    }

    /**
     * Reads in 4 KiB chunks and throws as soon as the total exceeds maxBytes, so a 64 KiB limit
     * accepts exactly 65,536 bytes but not 65,537; the stream is closed on return or error.
     */
    private static byte[] readLimited(@NonNull final InputStream input, final int maxBytes) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[4_096];
            int read;
            while ((read = source.read(buffer)) >= 0) {
                if (read == 0) {
                    continue;
                }
                output.write(buffer, 0, read);
                if (output.size() > maxBytes) {
                    throw new IOException("Photo response is too large");
                }
            }
            return output.toByteArray();
        }
    }
}
