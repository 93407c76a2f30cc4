package ua.renvenix.navigator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Verifies the navigator licence: a compact JWS (ES256) signed by the licence server's key, whose
 * header names that key ("kid") and whose claims carry "plan", "exp" (epoch seconds) and
 * "device_key_hash" (the NavigatorDeviceIdentity.publicKeyHash() it is bound to). Only the public
 * key ships with the app.
 */
final class NavigatorAuthTokenVerifier {
    private static final int MAX_TOKEN_CHARS = 4_096;
    private static final int MAX_KEY_BYTES = 8 * 1_024;

    private final PublicKey publicKey;
    private final String keyId;

    static final class VerifiedLicense {
        final String plan;
        final long expiresAtSeconds;

        private VerifiedLicense(final String plan, final long expiresAtSeconds) {
            this.plan = plan;
            this.expiresAtSeconds = expiresAtSeconds;
        }
    }

    /**
     * The code is "expired" only for a token that passed every other check; NavigatorAuthManager
     * treats any other code as a security denial.
     */
    static final class VerificationException extends Exception {
        final String code;

        private VerificationException(final String code) {
            super(code);
            this.code = code;
        }
    }

    /** Reads a PEM SubjectPublicKeyInfo; only an EC P-256 key is accepted. */
    NavigatorAuthTokenVerifier(final InputStream publicKeyPem, final String keyId) throws Exception {
        if (keyId == null || keyId.isEmpty()) throw new IllegalArgumentException("Missing key id");
        final ByteArrayOutputStream pem = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1_024];
        int read;
        while ((read = publicKeyPem.read(buffer)) >= 0) {
            pem.write(buffer, 0, read);
            // The size is checked after each chunk, so a key file over 8 KiB is refused after at
            // most one extra 1,024-byte read.
            if (pem.size() > MAX_KEY_BYTES) throw new IOException("Public key is too large");
        }
        // This strips the PEM armour lines and all whitespace, leaving only the base64 body. Any
        // other armour label would remain and make decoding fail.
        final String base64 = pem.toString(StandardCharsets.US_ASCII.name())
                .replaceAll("-----(BEGIN|END) PUBLIC KEY-----", "")
                .replaceAll("\\s", "");
        final PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        if (!(key instanceof ECPublicKey)
                || ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize() != 256) {
            throw new IllegalArgumentException("Not an EC P-256 key");
        }
        this.publicKey = key;
        this.keyId = keyId;
    }

    /**
     * Checks in this order: format, header (alg, kid), signature, claims, device binding, expiry;
     * the claims are read only after the signature holds.
     */
    VerifiedLicense verify(final String token, final String deviceKeyHash,
                           final long nowSeconds) throws VerificationException {
        // The pattern requires exactly three non-empty base64url parts with no padding, so the
        // split below always yields three.
        if (token == null || token.length() > MAX_TOKEN_CHARS
                || !token.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")) {
            throw new VerificationException("malformed");
        }
        final String[] parts = token.split("\\.");
        final JSONObject header = decodeJson(parts[0]);
        // "crit" would name extensions this verifier does not know, so such a token is refused.
        if (!"ES256".equals(header.optString("alg")) || header.has("crit")) {
            throw new VerificationException("unsupported_algorithm");
        }
        if (!keyId.equals(header.optString("kid"))) {
            throw new VerificationException("unknown_key");
        }
        final byte[] raw = decode(parts[2]);
        boolean valid = false;
        // An ES256 signature is exactly 64 bytes. Any other length fails as bad_signature without
        // reaching the verifier.
        if (raw.length == 64) {
            try {
                final Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initVerify(publicKey);
                // The signing input is the header and payload exactly as received, not re-encoded
                // JSON.
                signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
                valid = signature.verify(derSignature(raw));
            } catch (final GeneralSecurityException ignored) {
                // An undecodable signature counts as a bad one.
            }
        }
        if (!valid) throw new VerificationException("bad_signature");
        final JSONObject claims = decodeJson(parts[1]);
        final String plan = claims.optString("plan", "");
        final Object exp = claims.opt("exp");
        // exp must be a positive number. longValue truncates a fraction, so 100.9 counts as 100.
        if (!plan.matches("[a-z0-9_]{1,64}") || !(exp instanceof Number)
                || ((Number) exp).longValue() <= 0) {
            throw new VerificationException("invalid_claims");
        }
        // A licence copied to another installation fails here, because its device_key_hash names a
        // different key.
        if (deviceKeyHash == null || !deviceKeyHash.equals(claims.optString("device_key_hash"))) {
            throw new VerificationException("device_mismatch");
        }
        final long expiresAtSeconds = ((Number) exp).longValue();
        // Expiry is exclusive: when nowSeconds equals exp, the licence is already expired.
        if (nowSeconds >= expiresAtSeconds) throw new VerificationException("expired");
        return new VerifiedLicense(plan, expiresAtSeconds);
    }

    private static byte[] decode(final String part) throws VerificationException {
        try {
            return Base64.getUrlDecoder().decode(part);
        } catch (final IllegalArgumentException e) {
            throw new VerificationException("malformed");
        }
    }

    private static JSONObject decodeJson(final String part) throws VerificationException {
        try {
            return new JSONObject(new String(decode(part), StandardCharsets.UTF_8));
        } catch (final org.json.JSONException e) {
            throw new VerificationException("malformed");
        }
    }

    /**
     * JWS carries the ECDSA signature as R||S (32 bytes each); java.security expects
     * DER SEQUENCE { INTEGER r, INTEGER s }.
     */
    private static byte[] derSignature(final byte[] raw) {
        final byte[] r = derInteger(raw, 0);
        final byte[] s = derInteger(raw, 32);
        final byte[] der = new byte[2 + r.length + s.length];
        der[0] = 0x30;
        // Each INTEGER is at most 2 + 1 + 32 = 35 bytes, so the content is at most 70 bytes and
        // fits the one-byte short length form.
        der[1] = (byte) (r.length + s.length);
        System.arraycopy(r, 0, der, 2, r.length);
        System.arraycopy(s, 0, der, 2 + r.length, s.length);
        return der;
    }

    /** Minimal positive INTEGER: leading zeros dropped, one 0x00 added when the top bit is set. */
    private static byte[] derInteger(final byte[] raw, final int offset) {
        int start = offset;
        while (start < offset + 31 && raw[start] == 0) start++;
        final int length = offset + 32 - start;
        // A value starting 0x80 becomes 02 21 00 80 … with 33 content bytes. A value starting 00
        // 7F drops the zero and becomes 02 1F 7F … with 31 content bytes.
        final int pad = (raw[start] & 0x80) != 0 ? 1 : 0;
        final byte[] out = new byte[2 + pad + length];
        out[0] = 0x02;
        out[1] = (byte) (pad + length);
        System.arraycopy(raw, start, out, 2 + pad, length);
        return out;
    }
}
