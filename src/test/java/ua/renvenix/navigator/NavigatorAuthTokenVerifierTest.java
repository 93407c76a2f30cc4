/*
 * Loads the bundled public key and checks that NavigatorAuthTokenVerifier rejects each kind of bad
 * token with the expected error code. Each token is three base64url parts built by token(): a
 * header, fixed trial claims bound to DEVICE, and a chosen signature. assertRefused calls verify
 * with a fixed time and requires a VerificationException with a matching code.
 */
package ua.renvenix.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * Refusals of the bundled placeholder key. No token here is signed: the key's private half does
 * not exist, so only malformed, unsigned, wrong-key and garbage-signature tokens are possible.
 */
public class NavigatorAuthTokenVerifierTest {
    private static final String KEY_ID = "placeholder-navigator-license-key-1";
    private static final String DEVICE = "d2V0aGlzaXNhZGV2aWNla2V5aGFzaGZvcnRlc3RzMDE";
    /**
     * Rebuilt before each test from the key file, whose path is relative to the module directory.
     */
    private NavigatorAuthTokenVerifier verifier;

    @Before
    public void loadBundledKey() throws Exception {
        try (InputStream key = new FileInputStream("src/main/res/raw/navigator_auth_public_key")) {
            verifier = new NavigatorAuthTokenVerifier(key, KEY_ID);
        }
    }

    @Test
    public void refusesMalformedTokens() {
        final String token = token("{\"alg\":\"ES256\",\"kid\":\"" + KEY_ID + "\"}", new byte[64]);
        final char[] huge = new char[5_000];
        Arrays.fill(huge, 'A');
        // The cases cover null and empty input, too few or too many parts, padding and
        // non-base64url characters, and an empty signature part. They also cover an undecodable
        // header, a header that is not JSON, and a header part far longer than usual.
        for (String bad : new String[] {null, "", "abc", "a.b", token + ".e30", token + "=",
                token.replace('.', '+'), "e30.e30.", "a.e30.AAAA", b64("not json") + ".e30.AAAA",
                new String(huge) + "." + token}) {
            assertRefused("malformed", bad);
        }
    }

    @Test
    public void refusesOtherAlgorithmsAndKeyIds() {
        assertRefused("unsupported_algorithm", token("{\"alg\":\"none\",\"kid\":\"" + KEY_ID + "\"}", new byte[64]));
        assertRefused("unsupported_algorithm", token("{\"alg\":\"HS256\",\"kid\":\"" + KEY_ID + "\"}", new byte[32]));
        // A crit header is also unsupported, even with ES256.
        assertRefused("unsupported_algorithm",
                token("{\"alg\":\"ES256\",\"kid\":\"" + KEY_ID + "\",\"crit\":[\"x\"]}", new byte[64]));
        assertRefused("unknown_key", token("{\"alg\":\"ES256\",\"kid\":\"production-key\"}", new byte[64]));
        // A header without kid is refused as unknown_key, not as malformed.
        assertRefused("unknown_key", token("{\"alg\":\"ES256\"}", new byte[64]));
    }

    /** The claims are already expired, so "bad_signature" also shows expiry is judged last. */
    @Test
    public void refusesBadSignatures() {
        final byte[] garbage = new byte[64];
        new Random(7).nextBytes(garbage);
        final byte[] ones = new byte[64];
        Arrays.fill(ones, (byte) 0xff);
        // Raw ES256 signatures are 64 bytes long; the 63- and 72-byte cases show that wrong
        // lengths also end in bad_signature, not malformed.
        for (byte[] signature : new byte[][] {new byte[64], garbage, ones, Arrays.copyOf(garbage, 63),
                Arrays.copyOf(garbage, 72)}) {
            assertRefused("bad_signature", token("{\"alg\":\"ES256\",\"kid\":\"" + KEY_ID + "\"}", signature));
        }
    }

    private void assertRefused(final String code, final String token) {
        try {
            // The time 2_000_000_000 is past the claims' exp of 1700000000.
            verifier.verify(token, DEVICE, 2_000_000_000L);
            fail("accepted " + token);
        } catch (NavigatorAuthTokenVerifier.VerificationException e) {
            assertEquals(String.valueOf(token), code, e.code);
        }
    }

    private static String token(final String header, final byte[] signature) {
        return b64(header) + "." + b64("{\"plan\":\"trial\",\"exp\":1700000000,\"device_key_hash\":\""
                + DEVICE + "\"}") + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature);
    }

    private static String b64(final String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
