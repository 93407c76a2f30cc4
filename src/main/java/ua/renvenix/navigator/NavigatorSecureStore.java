package ua.renvenix.navigator;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * The sign-in state (licence, refresh credential, pending challenge, active trip) as one JSON file
 * in the app's no-backup directory: private to the app and never copied off the device by backup,
 * so a credential bound to this installation's device key is not restored elsewhere. Callers hold
 * NavigatorAuthManager's stateLock.
 */
final class NavigatorSecureStore {
    private static final String FILE_NAME = "navigator_auth_state_v1.json";
    private static final int MAX_BYTES = 64 * 1_024;

    private final File file;
    private final File temp;

    NavigatorSecureStore(final Context context) {
        final File dir = context.getNoBackupFilesDir();
        file = new File(dir, FILE_NAME);
        temp = new File(dir, FILE_NAME + ".tmp");
    }

    /**
     * A missing, oversize or unreadable file reads as an empty object, which the manager treats
     * as signed out.
     */
    JSONObject read() {
        try {
            if (!file.isFile() || file.length() > MAX_BYTES) return new JSONObject();
            return new JSONObject(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8));
        } catch (final Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Writes a temporary file, syncs it and renames it over the old one, so a crash leaves either
     * the old or the new state and never a torn file.
     */
    boolean write(final JSONObject value) {
        if (value == null) return false;
        final byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        // read() would refuse a bigger file, so it is not written at all.
        if (bytes.length > MAX_BYTES) return false;
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(bytes);
            output.getFD().sync();
        } catch (final Exception ignored) {
            temp.delete();
            return false;
        }
        if (temp.renameTo(file)) return true;
        temp.delete();
        return false;
    }

    boolean clear() {
        temp.delete();
        return !file.exists() || file.delete();
    }
}
