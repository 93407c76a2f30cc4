package ua.renvenix.navigator;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

/**
 * This installation's device key (EC P-256) and install proof. The licence is bound to the hash of
 * the public key. The key is a software key in the no-backup directory, made on first use: the
 * Android key store is not available under Robolectric, and no-backup keeps the key (and with it
 * the licence binding) on this device.
 */
final class NavigatorDeviceIdentity {
    private static final String FILE_NAME = "navigator_device_key_v1.json";

    private final File file;
    private KeyPair keyPair;
    private String installProof;

    NavigatorDeviceIdentity(final Context context) {
        // Only the path is fixed here. Nothing is read or generated until the first use.
        file = new File(context.getNoBackupFilesDir(), FILE_NAME);
    }

    /** X.509 SubjectPublicKeyInfo of the device key, base64url. */
    String publicKeyBase64Url() throws Exception {
        return base64Url(keyPair().getPublic().getEncoded());
    }

    /** base64url SHA-256 of the SubjectPublicKeyInfo: 43 characters. */
    String publicKeyHash() throws Exception {
        // The 32 digest bytes encode to ceil(32 * 4 / 3) = 43 characters without padding.
        return base64Url(sha256(keyPair().getPublic().getEncoded()));
    }

    /** A random 32-byte value kept with the key, base64url: stable for this installation. */
    String installProof() throws Exception {
        // This call is made for its side effect: it loads or creates the identity, which sets
        // installProof.
        keyPair();
        return installProof;
    }

    /** SHA256withECDSA over the UTF-8 message; the signature is DER, base64url. */
    String signBase64Url(final String message) throws Exception {
        final Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(keyPair().getPrivate());
        signature.update(message.getBytes(StandardCharsets.UTF_8));
        return base64Url(signature.sign());
    }

    static String base64Url(final byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static byte[] sha256(final byte[] bytes) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    /**
     * Loads the stored key, or makes and stores a new one when there is none or it cannot be read.
     * A new key no longer matches a licence bound to the old one, so that licence is then refused
     * and the user signs in again.
     */
    private synchronized KeyPair keyPair() throws Exception {
        // The method is synchronized, so concurrent first calls on one instance create and store
        // at most one key.
        if (keyPair != null) return keyPair;
        try {
            final JSONObject stored = new JSONObject(new String(
                    Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            final KeyFactory factory = KeyFactory.getInstance("EC");
            final Base64.Decoder decoder = Base64.getUrlDecoder();
            final KeyPair loaded = new KeyPair(
                    factory.generatePublic(new X509EncodedKeySpec(
                            decoder.decode(stored.getString("public_key")))),
                    factory.generatePrivate(new PKCS8EncodedKeySpec(
                            decoder.decode(stored.getString("private_key")))));
            final String proof = stored.getString("install_proof");
            // A stored proof that is not exactly 43 base64url characters discards the whole stored
            // identity, keys included, and a new one is made.
            if (proof.matches("[A-Za-z0-9_-]{43}")) {
                installProof = proof;
                return keyPair = loaded;
            }
        } catch (final Exception ignored) {
            // Missing or unreadable: a new identity is made below.
        }
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        final KeyPair created = generator.generateKeyPair();
        final byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        // 32 random bytes give a 43-character proof, which is the length the load check above
        // requires.
        final String proof = base64Url(random);
        final JSONObject stored = new JSONObject();
        stored.put("public_key", base64Url(created.getPublic().getEncoded()));
        stored.put("private_key", base64Url(created.getPrivate().getEncoded()));
        stored.put("install_proof", proof);
        // Temporary file and rename, so a crash never leaves half a key.
        final File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(stored.toString().getBytes(StandardCharsets.UTF_8));
            // The file is synced before the rename, so the renamed file already holds the full
            // content.
            output.getFD().sync();
        }
        // On failure the temp file is removed and no key is cached, so the next call tries to make
        // a new identity again.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IllegalStateException("Device key could not be stored");
        }
        // The fields are set only after the file is stored, so a cached key always has a stored
        // copy.
        installProof = proof;
        return keyPair = created;
    }
}
