package ua.renvenix.navigator;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offline map packs of the supported regions: the catalog shipped in the assets names the trusted
 * revisions, packs are downloaded from the route service into {@link OfflineMapRevisionStore} and
 * served from there to the WebView. Store work (which hashes the packs) runs on one background
 * executor, apart from the startup recovery and trip pins, whose callers need the answer at once.
 */
final class OfflineMapManager {
    interface Listener { void onState(JSONObject state); }

    private static final String CATALOG_ASSET = "offline_maps/catalog.json";
    private static final String HOST = "route-service.example";
    private static final String MAPS_PATH = "/navigator-maps/v1/";
    /** The app-owned origin of the page; maps are served at /offline-maps/region/revision/file. */
    private static final String SERVE_HOST = "appassets.androidplatform.net";
    private static final String SERVE_PREFIX = "/offline-maps/";
    private static final int MAX_CATALOG_BYTES = 64 * 1_024;
    private static final long MAX_FILE_BYTES = 1L << 31;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    private final Listener listener;
    private final Map<String, OfflineMapRevisionStore.RegionCatalog> catalogs;
    private final OfflineMapRevisionStore store;
    private final OfflineMapLifecycleGate gate = new OfflineMapLifecycleGate();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Object lock = new Object();
    /** Computing and delivering a state under one lock keeps the listener from seeing them out of order. */
    private final Object publishLock = new Object();
    // Guarded by lock: the last snapshot per region, so that the bridge's synchronous questions
    // never wait for the store.
    private final Map<String, OfflineMapRevisionStore.Snapshot> snapshots = new HashMap<>();
    private final Map<String, String> errors = new HashMap<>();
    private final Map<String, String> loadFailures = new HashMap<>();
    private final Set<String> servedRegions = new HashSet<>();
    private String installingRegion;
    /** False until the page's startup: new revisions stay pending until then. */
    private volatile boolean activationAllowed;
    private volatile boolean shutdown;

    OfflineMapManager(Context context, Listener listener) {
        this.listener = listener;
        this.catalogs = readCatalog(context);
        this.store = new OfflineMapRevisionStore(new File(context.getNoBackupFilesDir(), "offline_maps"),
                catalogs, OfflineMapManager::validateRevision);
        for (String regionId : catalogs.keySet()) {
            try {
                snapshots.put(regionId, store.recoverAtStartup(regionId));
            } catch (IOException e) {
                errors.put(regionId, "storage_failed");
            }
        }
    }

    String stateJson() {
        return state().toString();
    }

    /** Returns whether a download began; one runs at a time and an installed target is not fetched again. */
    boolean install(String regionId) {
        OfflineMapRevisionStore.Revision target;
        synchronized (lock) {
            OfflineMapRevisionStore.RegionCatalog catalog = catalogs.get(regionId);
            if (catalog == null || installingRegion != null || shutdown) return false;
            target = catalog.target;
            OfflineMapRevisionStore.Snapshot snapshot = snapshots.get(regionId);
            if (snapshot != null && (isRevision(snapshot.active, target.revision)
                    || isRevision(snapshot.pending, target.revision))) return false;
            installingRegion = regionId;
            errors.remove(regionId);
        }
        if (!queue(() -> runInstall(target))) {
            synchronized (lock) { installingRegion = null; }
            return false;
        }
        publish();
        return true;
    }

    /**
     * Refuses a region under a trip pin, one being downloaded, and, unless the caller allows it, a
     * region whose files this manager has served to the page.
     */
    boolean delete(String regionId, boolean allowLoadedDelete) {
        synchronized (lock) {
            OfflineMapRevisionStore.Snapshot snapshot = snapshots.get(regionId);
            if (!catalogs.containsKey(regionId) || regionId.equals(installingRegion)
                    || (snapshot != null && snapshot.trip != null)
                    || (servedRegions.contains(regionId) && !allowLoadedDelete)) return false;
        }
        return queue(() -> {
            try {
                store.deleteRegion(regionId);
            } catch (IOException ignored) {
                // The recovery below reports whatever is left.
            }
            synchronized (lock) {
                errors.remove(regionId);
                loadFailures.remove(regionId);
                servedRegions.remove(regionId);
            }
            refresh(regionId);
            publish();
        });
    }

    boolean isInstalled(String regionId) {
        return servingRevision(regionId) != null;
    }

    String servingRevision(String regionId) {
        synchronized (lock) {
            OfflineMapRevisionStore.Snapshot snapshot = snapshots.get(regionId);
            OfflineMapRevisionStore.Revision serving = snapshot == null ? null : snapshot.serving();
            return serving == null ? null : serving.revision;
        }
    }

    boolean isServingRevision(String regionId, String revision) {
        return revision != null && revision.equals(servingRevision(regionId));
    }

    /** Pins the served revision for a trip; false if it is no longer the served one or fails validation. */
    boolean pinTrip(String regionId, String revision) {
        try {
            remember(regionId, gate.pin(() -> store.pinTrip(regionId, revision)));
        } catch (Exception e) {
            return false;
        }
        publish();
        return true;
    }

    /** A trip pinned after this call keeps its pin: the gate then skips the queued release. */
    void releaseTrip(String regionId) {
        OfflineMapLifecycleGate.Ticket ticket = gate.captureRelease();
        queue(() -> {
            try {
                gate.runIfCurrent(ticket, () -> remember(regionId, store.releaseTrip(regionId, activationAllowed)));
            } catch (Exception e) {
                refresh(regionId);
            }
            publish();
        });
    }

    void reportLoadFailure(String regionId) {
        reportLoadFailure(regionId, servingRevision(regionId));
    }

    /** Rolls a revision the page could not load back to the previous one where the store allows it. */
    void reportLoadFailure(String regionId, String revision) {
        OfflineMapRevisionStore.RegionCatalog catalog = catalogs.get(regionId);
        // Revisions outside the catalog name nothing the store could roll back.
        if (catalog == null || revision == null || catalog.trusted(revision) == null) return;
        queue(() -> {
            try {
                OfflineMapRevisionStore.Snapshot snapshot = store.markLoadFailure(regionId, revision);
                remember(regionId, snapshot);
                OfflineMapLoadFailurePolicy.Decision decision =
                        OfflineMapLoadFailurePolicy.classify(revision, snapshot.serving(), snapshot.trip);
                synchronized (lock) { loadFailures.put(regionId, decision.name().toLowerCase(Locale.ROOT)); }
            } catch (Exception e) {
                refresh(regionId);
            }
            publish();
        });
    }

    /**
     * Called once the page has started with no trip to continue: trip pins left by an earlier
     * process are stale, pending revisions may go live, and revisions no longer referenced are
     * removed. The gate skips this if a trip is pinned before it runs.
     */
    void allowActivationAndReleaseStaleTrips() {
        activationAllowed = true;
        OfflineMapLifecycleGate.Ticket ticket = gate.captureStartupCleanup();
        queue(() -> {
            try {
                gate.runIfCurrent(ticket, () -> {
                    for (String regionId : catalogs.keySet()) {
                        try {
                            remember(regionId, store.clearStaleTrip(regionId, true));
                            store.cleanupUnreferenced(regionId, null);
                        } catch (Exception e) {
                            refresh(regionId);
                        }
                    }
                });
            } catch (Exception ignored) {
                // Each region's failure is handled above.
            }
            publish();
        });
    }

    /**
     * Serves https://appassets.androidplatform.net/offline-maps/region/revision/file from the
     * region's serving revision only, so the page never mixes files of two revisions. Null for any
     * other URL, which openBundledAsset then handles.
     */
    WebResourceResponse openInstalledMap(Uri uri) {
        String path = uri.getEncodedPath();
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || !SERVE_HOST.equalsIgnoreCase(uri.getHost())
                || path == null || !path.startsWith(SERVE_PREFIX)) return null;
        String[] parts = path.substring(SERVE_PREFIX.length()).split("/", -1);
        if (parts.length != 3) return errorResponse(404, "Not Found");
        for (String part : parts) {
            // Encoded or dotted segments never name a file of the store.
            if (!part.matches("[a-z0-9_.-]+") || part.startsWith(".")) return errorResponse(403, "Forbidden");
        }
        OfflineMapRevisionStore.Revision serving;
        synchronized (lock) {
            OfflineMapRevisionStore.Snapshot snapshot = snapshots.get(parts[0]);
            serving = snapshot == null ? null : snapshot.serving();
        }
        if (serving == null || !serving.revision.equals(parts[1])) return errorResponse(404, "Not Found");
        boolean binary = parts[2].equals(serving.binaryFileName);
        if (!binary && !parts[2].equals(serving.metadataFileName)) return errorResponse(404, "Not Found");
        try {
            InputStream input = new FileInputStream(new File(store.revisionDirectory(serving), parts[2]));
            synchronized (lock) { servedRegions.add(parts[0]); }
            return new WebResourceResponse(binary ? "application/octet-stream" : "application/json",
                    binary ? null : StandardCharsets.UTF_8.name(), 200, "OK",
                    Collections.singletonMap("Cache-Control", "no-store"), input);
        } catch (IOException e) {
            return errorResponse(404, "Not Found");
        }
    }

    void shutdown() {
        shutdown = true;
        // Interrupts a download in progress; its staging directory goes at the next startup.
        executor.shutdownNow();
    }

    private void runInstall(OfflineMapRevisionStore.Revision target) {
        String error = "install_failed";
        File staging = null;
        try {
            staging = store.createStaging(target);
            error = "download_failed";
            download(target, target.binaryFileName, target.binaryBytes, staging);
            download(target, target.metadataFileName, target.metadataBytes, staging);
            error = "install_failed";
            // The store validates sizes, hashes and the pack header before anything is published.
            remember(target.regionId, store.publishVerifiedStaging(target, staging, activationAllowed));
            error = null;
        } catch (Exception e) {
            if (staging != null) store.discardStaging(staging);
            refresh(target.regionId);
        } finally {
            synchronized (lock) {
                installingRegion = null;
                if (error != null) errors.put(target.regionId, error);
                else loadFailures.remove(target.regionId);
            }
            publish();
        }
    }

    private static void download(OfflineMapRevisionStore.Revision target, String fileName,
                                 long expectedBytes, File staging) throws IOException {
        // Region, revision and file name were checked when the catalog was read, so the URL stays
        // on the fixed host and path.
        URL url = new URL("https://" + HOST + MAPS_PATH + target.regionId + "/" + target.revision + "/" + fileName);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // Identity encoding keeps the byte cap below applied to the real body size.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "Waypoint-Route-Android/0.25.3-owner.1");
        try {
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("Map download failed with HTTP " + status);
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(new File(staging, fileName))) {
                byte[] buffer = new byte[64 * 1_024];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Map download stopped");
                    total += read;
                    if (total > expectedBytes) throw new IOException("Map file is larger than the catalog says");
                    output.write(buffer, 0, read);
                }
                // Synced before the store moves the directory, so a published revision is on disk.
                output.getFD().sync();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void validateRevision(OfflineMapRevisionStore.Revision revision, File directory) throws Exception {
        checkFile(new File(directory, revision.binaryFileName), revision.binaryBytes, revision.binarySha256);
        checkFile(new File(directory, revision.metadataFileName), revision.metadataBytes, revision.metadataSha256);
        NavpackBinaryPreflightValidator.Summary summary =
                NavPackPreflight.validate(new File(directory, revision.binaryFileName));
        if (summary.formatVersion != revision.formatVersion || summary.packVersion != revision.packVersion
                || !Arrays.equals(summary.bounds, revision.bounds)) {
            throw new IOException("Map pack header does not match the catalog");
        }
    }

    private static void checkFile(File file, long expectedBytes, String expectedSha256) throws Exception {
        if (!file.isFile() || file.length() != expectedBytes) throw new IOException("Map file size mismatch");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1_024];
            int read;
            while ((read = input.read(buffer)) >= 0) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
        if (!hex.toString().equals(expectedSha256)) throw new IOException("Map file hash mismatch");
    }

    /**
     * catalog.json: {"schemaVersion":1,"regions":{id:{"displayName":…,"revisions":[…]}}}, revisions
     * newest first with the target first; each {"revision","formatVersion","packVersion","bounds":
     * [minLatE7,minLonE7,maxLatE7,maxLonE7],"binary":{"file","bytes","sha256"},"metadata":{…}}.
     * The asset ships with the app, so a malformed one is a build error and fails loudly.
     */
    private static Map<String, OfflineMapRevisionStore.RegionCatalog> readCatalog(Context context) {
        try (InputStream input = context.getAssets().open(CATALOG_ASSET)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4_096];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                bytes.write(buffer, 0, read);
                if (bytes.size() > MAX_CATALOG_BYTES) throw new IOException("Map catalog is too large");
            }
            JSONObject regions = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())).getJSONObject("regions");
            Map<String, OfflineMapRevisionStore.RegionCatalog> catalogs = new LinkedHashMap<>();
            for (String regionId : new String[] {"odesa_city", "odesa_oblast"}) {
                JSONObject region = regions.getJSONObject(regionId);
                JSONArray entries = region.getJSONArray("revisions");
                List<OfflineMapRevisionStore.Revision> revisions = new ArrayList<>();
                for (int i = 0; i < entries.length(); i++) {
                    revisions.add(readRevision(regionId, region.getString("displayName"), entries.getJSONObject(i)));
                }
                catalogs.put(regionId, new OfflineMapRevisionStore.RegionCatalog(
                        revisions.get(0), revisions.subList(1, revisions.size())));
            }
            return catalogs;
        } catch (IOException | JSONException | RuntimeException e) {
            throw new IllegalStateException("Invalid offline map catalog", e);
        }
    }

    private static OfflineMapRevisionStore.Revision readRevision(String regionId, String displayName,
                                                                 JSONObject entry) throws IOException, JSONException {
        JSONObject binary = entry.getJSONObject("binary");
        JSONObject metadata = entry.getJSONObject("metadata");
        JSONArray boundsArray = entry.getJSONArray("bounds");
        if (boundsArray.length() != 4) throw new IOException("Map bounds need four values");
        long[] bounds = new long[4];
        for (int i = 0; i < 4; i++) bounds[i] = boundsArray.getLong(i);
        return new OfflineMapRevisionStore.Revision(regionId, displayName,
                checked(entry.getString("revision"), "pack-v2-[0-9a-f]{32}"),
                checked(binary.getString("file"), "[a-z0-9_-][a-z0-9_.-]*"), fileBytes(binary),
                checked(binary.getString("sha256"), "[0-9a-f]{64}"),
                checked(metadata.getString("file"), "[a-z0-9_-][a-z0-9_.-]*"), fileBytes(metadata),
                checked(metadata.getString("sha256"), "[0-9a-f]{64}"),
                bounds, entry.getInt("formatVersion"), entry.getInt("packVersion"));
    }

    private static String checked(String value, String pattern) throws IOException {
        if (!value.matches(pattern)) throw new IOException("Invalid map catalog value");
        return value;
    }

    private static long fileBytes(JSONObject file) throws IOException, JSONException {
        long bytes = file.getLong("bytes");
        if (bytes < 1 || bytes > MAX_FILE_BYTES) throw new IOException("Invalid map file size");
        return bytes;
    }

    private boolean queue(Runnable task) {
        if (shutdown) return false;
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    private void remember(String regionId, OfflineMapRevisionStore.Snapshot snapshot) {
        synchronized (lock) { snapshots.put(regionId, snapshot); }
    }

    /** Keeps the last snapshot if even recovery fails. */
    private void refresh(String regionId) {
        try {
            remember(regionId, store.recover(regionId));
        } catch (IOException ignored) {
        }
    }

    private void publish() {
        synchronized (publishLock) {
            if (!shutdown && listener != null) listener.onState(state());
        }
    }

    private JSONObject state() {
        try {
            synchronized (lock) {
                JSONObject regions = new JSONObject();
                for (Map.Entry<String, OfflineMapRevisionStore.RegionCatalog> entry : catalogs.entrySet()) {
                    String regionId = entry.getKey();
                    OfflineMapRevisionStore.Snapshot snapshot = snapshots.get(regionId);
                    OfflineMapRevisionStore.Revision serving = snapshot == null ? null : snapshot.serving();
                    boolean pending = snapshot != null && snapshot.activationPending();
                    String error = errors.get(regionId);
                    String loadFailure = loadFailures.get(regionId);
                    String status = regionId.equals(installingRegion) ? "downloading"
                            : serving != null ? "installed"
                            : pending ? "pending"
                            : error != null || loadFailure != null ? "error" : "not_installed";
                    regions.put(regionId, new JSONObject()
                            .put("installed", serving != null)
                            .put("status", status)
                            .put("displayName", entry.getValue().target.displayName)
                            .put("servingRevision", serving == null ? JSONObject.NULL : serving.revision)
                            .put("updateAvailable", snapshot != null && snapshot.updateAvailable(entry.getValue()))
                            .put("activationPending", pending)
                            .put("error", error == null ? JSONObject.NULL : error)
                            .put("loadFailure", loadFailure == null ? JSONObject.NULL : loadFailure));
                }
                return new JSONObject().put("schemaVersion", 1).put("busy", installingRegion != null)
                        .put("regions", regions);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isRevision(OfflineMapRevisionStore.Revision revision, String id) {
        return revision != null && revision.revision.equals(id);
    }

    private static WebResourceResponse errorResponse(int statusCode, String reason) {
        return new WebResourceResponse("text/plain", StandardCharsets.UTF_8.name(), statusCode, reason,
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(reason.getBytes(StandardCharsets.UTF_8)));
    }
}
