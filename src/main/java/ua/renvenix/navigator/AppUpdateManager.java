/*
 * Fetches a small JSON manifest over HTTPS, turns it into a validated offer, downloads the offered
 * APK to a temporary file while hashing it, and opens the system package installer only once that
 * file is verified and the gate allows it. Network and file work run one task at a time on a
 * single background executor, while install and activity-result handling run on the main thread.
 * The offer, the verified flag, the latest status and the shutdown flag are shared under one lock.
 * Each status is built as JSON, kept as the latest one and posted to the listener on the main
 * looper, so onResume can replay it.
 */
package ua.renvenix.navigator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the fixed update manifest, downloads and verifies the offered APK and hands it to the
 * system installer through the trip gate. Statuses reach the listener on the main thread.
 */
final class AppUpdateManager {
    interface Listener { void onStatus(JSONObject status); }

    /**
     * handleActivityResult matches this code to recognise the installer's result and leaves every
     * other request code to the caller.
     */
    static final int REQUEST_INSTALL = 4401;
    private static final String HOST = "route-service.example";
    private static final String MANIFEST_PATH = "/navigator-updates/v1/manifest.json";
    private static final String APK_PATH_PREFIX = "/navigator-updates/v1/";
    /**
     * The installer reads the file through this content URI rather than a file path; the last
     * segment comes from UpdateFileProvider so the URI and updateFile name the same file.
     */
    private static final Uri APK_URI =
        Uri.parse("content://ua.renvenix.navigator.updates/" + UpdateFileProvider.URI_FILE_NAME);
    private static final String APK_MIME = "application/vnd.android.package-archive";
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final int READ_TIMEOUT_MS = 25_000;
    /**
     * The manifest body read by get is capped at 16 KiB, and an offer may announce at most 200
     * MiB.
     */
    private static final int MAX_MANIFEST_BYTES = 16 * 1_024;
    private static final long MAX_APK_BYTES = 200L * 1_048_576;
    // The automatic check runs once per process, not once per activity.
    private static final AtomicBoolean automaticCheckDone = new AtomicBoolean(false);

    /**
     * An immutable copy of one manifest entry; the constructor throws for any field out of range,
     * so every Offer that exists has passed all the checks below.
     */
    private static final class Offer {
        final int versionCode;
        final String versionName;
        final String apkPath;
        final long size;
        final String sha256;

        Offer(JSONObject json) throws IOException {
            versionCode = json.optInt("versionCode", 0);
            versionName = json.optString("versionName", "");
            apkPath = json.optString("apkPath", "");
            size = json.optLong("size", 0L);
            // Lower-cased so the digest comparison in download and the same-build test in
            // checkForUpdates accept the manifest hash in either case, e.g. "AB12…" is stored as
            // "ab12…".
            sha256 = json.optString("sha256", "").toLowerCase(Locale.ROOT);
            // The manifest decides which file is fetched, so its path stays under the update
            // folder of the fixed host and every field is checked before use.
            if (versionCode <= 0
                    || !versionName.matches("[0-9A-Za-z.+-]{1,40}")
                    || !apkPath.matches("/navigator-updates/v1/[A-Za-z0-9._-]{1,80}\\.apk")
                    || apkPath.contains("..")
                    || size <= 0 || size > MAX_APK_BYTES
                    || !sha256.matches("[0-9a-f]{64}")) {
                throw new IOException("Invalid update manifest");
            }
        }
    }

    private final Activity activity;
    private final Listener listener;
    private final AppUpdateInstallPolicy.Gate gate;
    /**
     * One thread, so checks and downloads run in the order queued and never overlap, which the
     * repeated-tap handling in downloadAvailableUpdate relies on.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();

    /**
     * Guarded by lock: verified is true only while the file on disk was downloaded and
     * hash-checked for the offer object held here; status is the latest stored one, replayed by
     * onResume.
     */
    private Offer offer;
    private boolean verified;
    private JSONObject status;
    private boolean shutdown;

    AppUpdateManager(Activity activity, Listener listener, AppUpdateInstallPolicy.Gate gate) {
        this.activity = activity;
        this.listener = listener;
        this.gate = gate;
    }

    String appInfoJson() {
        try {
            return new JSONObject()
                .put("packageName", BuildConfig.APPLICATION_ID)
                .put("versionName", BuildConfig.VERSION_NAME)
                .put("versionCode", BuildConfig.VERSION_CODE)
                .put("buildType", BuildConfig.BUILD_TYPE)
                .toString();
        } catch (JSONException e) {
            // Returned when building fails, so the caller still receives JSON object text.
            return "{}";
        }
    }

    void checkAutomaticallyOnce() {
        // compareAndSet lets only the first caller in the process start the check, even across
        // several activities; later calls do nothing.
        if (automaticCheckDone.compareAndSet(false, true)) checkForUpdates(false);
    }

    /** A quiet check reports only an offered update; a requested one reports every outcome. */
    void checkForUpdates(boolean userRequested) {
        if (userRequested) publish("checking", "Перевіряємо оновлення…");
        queue(() -> {
            try {
                // Any failure here (network, a non-200 reply, an oversized body, bad JSON or a
                // rejected field) lands in the catch below, which stays silent for a quiet check.
                Offer next = new Offer(new JSONObject(
                    new String(get(MANIFEST_PATH, MAX_MANIFEST_BYTES), StandardCharsets.UTF_8)));
                if (next.versionCode <= BuildConfig.VERSION_CODE) {
                    // Dropping the held offer makes a later download or install request report an
                    // error instead of using an outdated build.
                    synchronized (lock) { offer = null; verified = false; }
                    if (userRequested) publish("up_to_date", "Встановлено найновішу версію.");
                    return;
                }
                boolean keep;
                synchronized (lock) {
                    // A verified download of the same build stays usable after a new check.
                    keep = verified && offer != null && offer.sha256.equals(next.sha256);
                    // The offer is replaced even for the same build, and verified survives only on
                    // an equal hash: a verified download with hash h followed by a manifest still
                    // saying h reports downloaded, while a new hash reports available.
                    offer = next;
                    verified = keep;
                }
                if (keep) publish("downloaded", "Оновлення завантажено.");
                else publish("available", "Доступна версія " + next.versionName + ".");
            } catch (Exception e) {
                if (userRequested) publish("error", "Не вдалося перевірити оновлення.");
            }
        });
    }

    void downloadAvailableUpdate() {
        Offer target;
        // The offer is captured now so the queued task can later tell whether a check replaced it
        // meanwhile.
        synchronized (lock) { target = offer; }
        if (target == null) {
            publish("error", "Спочатку перевірте оновлення.");
            return;
        }
        publish("downloading", "Завантажуємо оновлення…");
        queue(() -> {
            synchronized (lock) {
                // A repeated tap queues behind the first download and finds it already verified.
                if (verified && offer == target) {
                    publish("downloaded", "Оновлення завантажено.");
                    return;
                }
                // Cleared before the file is touched, so an install request during the download
                // finds nothing ready.
                verified = false;
            }
            File file = UpdateFileProvider.updateFile(activity);
            File temp = null;
            try {
                File dir = file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("No update folder");
                // The old file goes first and the data is written to a temp file in the same
                // folder, then renamed, so the final path only ever holds a complete, hash-checked
                // download.
                file.delete();
                temp = File.createTempFile("update", ".part", dir);
                download(target, temp);
                if (!temp.renameTo(file)) throw new IOException("Rename failed");
                // If a check replaced the offer during the download, verified stays false even
                // though the file matches the target.
                synchronized (lock) { verified = offer == target; }
                publish("downloaded", "Оновлення завантажено.");
            } catch (Exception e) {
                // On any failure the final file is removed as well, and verified stays false as
                // set before the download.
                file.delete();
                publish("error", "Не вдалося завантажити оновлення.");
            } finally {
                // After a successful rename nothing remains at the temp path, so this delete only
                // matters after a failure.
                if (temp != null) temp.delete();
            }
        });
    }

    /** Called on the main thread. */
    void installDownloadedUpdate() {
        boolean ready;
        synchronized (lock) { ready = verified; }
        // Both are needed: the flag can still be true after the file was removed from disk.
        if (!ready || !UpdateFileProvider.updateFile(activity).isFile()) {
            publish("error", "Спочатку завантажте оновлення.");
            return;
        }
        // Checked first, so a running trip blocks the settings screen as well as the installer.
        if (!gate.canOpenInstallerNow()) {
            reportInstallerBlockedByNavigation();
            return;
        }
        try {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                // The settings screen only grants the permission; the install itself still goes
                // through the gate on the next attempt.
                activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())));
                publish("permission_required", "Дозвольте встановлення оновлень і поверніться.");
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(APK_URI, APK_MIME)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The gate runs the launcher and returns whether it did; starting for a result lets
            // handleActivityResult release the gate's reservation when the installer closes.
            if (gate.launchInstallerIfAllowed(
                    () -> activity.startActivityForResult(intent, REQUEST_INSTALL))) {
                publish("installing", "Відкрито встановлення оновлення.");
            } else {
                // The trip check just passed, so the launcher refused an installer already open.
                publish("blocked", "Встановлення оновлення вже відкрито.");
            }
        } catch (RuntimeException e) {
            // The guarded launcher has already released its reservation when the launch threw.
            publish("error", "Не вдалося відкрити встановлення.");
        }
    }

    boolean handleActivityResult(int requestCode, int resultCode) {
        if (requestCode != REQUEST_INSTALL) return false;
        // Released for any result code before publishing, so the next install attempt can pass the
        // gate.
        gate.releaseInstallerReservation();
        // A successful install replaces this process, so any result seen here means it did not
        // happen; the verified file stays for another attempt.
        publish("downloaded", "Оновлення не встановлено. Можна спробувати ще раз.");
        return true;
    }

    void onResume() {
        JSONObject current;
        synchronized (lock) { current = status; }
        if (current == null) return;
        // After returning from the unknown-sources settings with the permission now granted, the
        // state moves on to downloaded so the page offers installation again; any other stored
        // status is re-posted unchanged.
        if ("permission_required".equals(current.optString("state"))
                && activity.getPackageManager().canRequestPackageInstalls()) {
            publish("downloaded", "Оновлення готове до встановлення.");
        } else {
            post(current);
        }
    }

    void reportInstallerBlockedByNavigation() {
        publish("blocked", "Оновлення встановиться після завершення маршруту.");
    }

    void shutdown() {
        synchronized (lock) { shutdown = true; }
        // shutdownNow interrupts a running download, which the read loop turns into an
        // IOException; removing callbacks drops statuses posted but not yet delivered.
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void download(Offer target, File temp) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        HttpsURLConnection connection = open(target.apkPath);
        // lastPercent limits progress to steps of at least 10 points: with size 1,000,000 and
        // lastPercent 30, total 350,000 gives 35 and publishes nothing, while 400,000 gives 40 and
        // publishes it.
        long total = 0;
        int lastPercent = 0;
        try (InputStream input = connection.getInputStream();
             OutputStream output = new FileOutputStream(temp)) {
            byte[] buffer = new byte[64 * 1_024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                // Anything past the announced size is refused before it is written.
                if (total > target.size) throw new IOException("Update is larger than announced");
                if (Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
                output.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                // Offer guarantees size above 0, and total never exceeds size here, so percent
                // stays within 0 to 100.
                int percent = (int) (total * 100 / target.size);
                if (percent >= lastPercent + 10) {
                    lastPercent = percent;
                    publishProgress(percent);
                }
            }
        } finally {
            connection.disconnect();
        }
        // A short body ends the loop without error, so the length is checked here too before the
        // lower-case hex digest is compared byte for byte with the expected hash.
        if (total != target.size || !MessageDigest.isEqual(
                hex(digest.digest()).getBytes(StandardCharsets.US_ASCII),
                target.sha256.getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException("Update does not match the manifest");
        }
    }

    private byte[] get(String path, int maxBytes) throws IOException {
        HttpsURLConnection connection = open(path);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4_096];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
                // Checked after every write, so at most maxBytes plus one 4 KiB buffer is held
                // before the read fails.
                if (output.size() > maxBytes) throw new IOException("Update response is too large");
            }
            return output.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /** Opens a GET on the fixed host; anything but 200 (redirects included) fails. */
    private static HttpsURLConnection open(String path) throws IOException {
        // Only the manifest path or paths under the update folder are opened; Offer has already
        // narrowed apkPath further.
        if (!MANIFEST_PATH.equals(path) && !path.startsWith(APK_PATH_PREFIX)) {
            throw new IOException("Unsupported update endpoint");
        }
        URL url = new URL("https://" + HOST + path);
        // The parsed URL is compared back with its parts, so a path that would change the host or
        // add a port, query or fragment is refused.
        if (!HOST.equalsIgnoreCase(url.getHost()) || url.getPort() != -1
                || !path.equals(url.getPath()) || url.getQuery() != null || url.getRef() != null) {
            throw new IOException("Invalid update URL");
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // Without following redirects a 3xx reply fails the 200 check below, so nothing is fetched
        // from another location.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // Identity encoding keeps the byte limits applied to the real body size.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "Waypoint-Route-Android/" + BuildConfig.VERSION_NAME);
        // getResponseCode sends the request; on refusal the connection is closed here because the
        // caller never receives it.
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Update server refused the request");
        }
        return connection;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // %02x gives two lower-case digits per byte and formats negative bytes as unsigned, e.g.
        // (byte) -1 becomes "ff".
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }

    private void publishProgress(int percent) {
        JSONObject next = build("downloading", "Завантажуємо оновлення…");
        try {
            next.put("progress", percent);
        } catch (JSONException ignored) {
            // The status without progress is still valid.
        }
        store(next);
    }

    private void publish(String state, String message) {
        store(build(state, message));
    }

    private JSONObject build(String state, String message) {
        Offer current;
        // The offer is read under the lock and the JSON built outside it; the offered version is
        // included whenever an offer is held.
        synchronized (lock) { current = offer; }
        JSONObject json = new JSONObject();
        try {
            json.put("state", state)
                .put("message", message)
                .put("currentVersionName", BuildConfig.VERSION_NAME)
                .put("currentVersionCode", BuildConfig.VERSION_CODE);
            if (current != null) {
                json.put("versionName", current.versionName)
                    .put("versionCode", current.versionCode)
                    .put("size", current.size);
            }
        } catch (JSONException ignored) {
            // Only string and number values are put, which cannot fail.
        }
        return json;
    }

    private void store(JSONObject next) {
        synchronized (lock) {
            // After shutdown statuses are neither kept for onResume nor posted.
            if (shutdown) return;
            status = next;
        }
        post(next);
    }

    /** The page is driven from the main thread only, whichever thread produced the status. */
    private void post(JSONObject next) {
        mainHandler.post(() -> {
            // Checked again on the main thread because shutdown can happen between posting and
            // running.
            synchronized (lock) { if (shutdown) return; }
            listener.onStatus(next);
        });
    }

    private void queue(Runnable task) {
        try {
            // execute throws RejectedExecutionException once shutdownNow has run.
            executor.execute(task);
        } catch (RejectedExecutionException ignored) {
            // After shutdown nothing runs and nothing is reported.
        }
    }
}
