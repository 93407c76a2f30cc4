/*
 * Manages a short-lived set of user-chosen photos for guessing a map location. It opens a camera
 * or document picker and re-encodes each pick off the UI thread into a size-limited JPEG file plus
 * a thumbnail. It then either offers the photos' agreed EXIF coordinates directly or uploads them
 * to a remote locate service. All mutable fields are guarded by lock, and a single-thread executor
 * runs preparation and analysis one at a time. Starting preparation or analysis, clearing and
 * shutdown each bump generation; background work that captured an older value drops its results
 * and deletes its files. After each change the state is rebuilt into publicState and a copy goes
 * to the Listener.
 */
package ua.renvenix.navigator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns every photo file it writes; callers use only the package-level methods and read results as
 * JSON through stateJson or the Listener.
 */
final class PhotoLocationManager {
    /**
     * Request codes passed to startActivityForResult and requestPermissions; the two result
     * handlers claim only results carrying these values.
     */
    static final int REQUEST_GALLERY = 4301;
    static final int REQUEST_CAMERA = 4302;
    static final int REQUEST_MEDIA_LOCATION = 4303;

    /**
     * Caps in code points, passed to PhotoLocationRules.boundedText, for each server evidence
     * line, each query and the message.
     */
    private static final int MAX_EVIDENCE_CODE_POINTS = 240;
    private static final int MAX_QUERY_CODE_POINTS = 180;
    private static final int MAX_MESSAGE_CODE_POINTS = 320;
    /**
     * Upper bound on the length of each server list; a longer queries or evidence array rejects
     * the whole response.
     */
    private static final int MAX_SERVER_ITEMS = 8;
    /**
     * Longest edge, in pixels, of preview thumbnails; for example a 1200×900 image yields a
     * 180×135 thumbnail.
     */
    private static final int THUMBNAIL_DIMENSION = 180;
    /**
     * Quality for the uploaded JPEG; thumbnails use a separate, lower quality of 62.
     */
    private static final int JPEG_QUALITY = 80;

    /**
     * Receives a fresh copy of the state on each change. It can be called on the UI thread, on the
     * executor thread, and from publishSnapshotLocked while lock is held.
     */
    interface Listener {
        void onState(JSONObject state);
    }

    private final Activity activity;
    private final NavigatorAuthManager authManager;
    private final Listener listener;
    private final PhotoLocationApiClient apiClient = new PhotoLocationApiClient();
    /**
     * Single worker thread, so photo preparation and online analysis never overlap; shutdownNow
     * interrupts whatever is running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Guards every mutable field below; hasAccess and the listener calls made through
     * publishCurrentState run outside it.
     */
    private final Object lock = new Object();
    /**
     * Prepared photos in display order; a position here is the index accepted by
     * removePhotoLocationImage and exported in the state.
     */
    private final List<PreparedPhoto> photos = new ArrayList<>();

    /**
     * Once set it is never cleared; publishCurrentState and publishError stop notifying and queue
     * refuses new work.
     */
    private boolean shutdown;
    /**
     * Operation counter; background tasks capture it and compare it under lock before applying any
     * result.
     */
    private long generation;
    /**
     * Busy flags: while either is set, picking, removing and starting analysis are refused, so the
     * photo list cannot change under a running task.
     */
    private boolean processingImages;
    private boolean analysisRunning;
    /**
     * Held from the picker request until the chosen activity returns or the picker is cancelled or
     * fails, so a second picker cannot open meanwhile.
     */
    private boolean pickerInFlight;
    /**
     * Content URI handed to the camera app with read/write grants; taken and revoked when the
     * result arrives, on clear or on shutdown.
     */
    private Uri pendingCameraUri;
    private AlertDialog pickerDialog;
    private AlertDialog mediaLocationPermissionDialog;
    /**
     * Gallery selections parked while the media-location explanation or permission prompt is
     * showing, tagged with the generation that owns them.
     */
    private List<Uri> pendingMediaLocationSelections = new ArrayList<>();
    private long pendingMediaLocationGeneration = -1;
    /**
     * Set while the system permission request is outstanding; the stored generation is what
     * handleRequestPermissionsResult resumes.
     */
    private boolean mediaLocationPermissionRequestInFlight;
    private long mediaLocationPermissionRequestGeneration = -1;
    /**
     * Status keyword exported in the state; the values set in this class are idle, collecting,
     * preparing, analyzing, candidate, insufficient, offline and error.
     */
    private String status = "idle";
    private String message = "Додайте 2–3 фото місцевості.";
    /**
     * Only completeMetadataCandidate sets a non-null candidate, which is why buildStateLocked
     * labels its source as photo metadata.
     */
    private Candidate candidate;
    private List<String> evidence = new ArrayList<>();
    private List<String> ocrQueries = new ArrayList<>();
    private boolean metadataConflict;
    /**
     * Set after the metadata shortcut or a forced text request so the UI can offer text analysis
     * of the same photos; reset whenever the photo set changes.
     */
    private boolean samePhotoTextAnalysisAvailable;
    private int analyzedPhotoCount;
    /**
     * Cached state rebuilt under lock after every change; publishers send copies of it, never this
     * object.
     */
    private JSONObject publicState;

    /**
     * Empties the working directories before building the first state, since no PreparedPhoto of a
     * new instance can refer to files already there.
     */
    PhotoLocationManager(Activity activity, NavigatorAuthManager authManager, Listener listener) {
        this.activity = activity;
        this.authManager = authManager;
        this.listener = listener;
        cleanupStaleFiles();
        synchronized (lock) {
            publicState = buildStateLocked();
        }
    }

    /**
     * Serialized under lock, so a reader never sees a half-rebuilt state.
     */
    String stateJson() {
        synchronized (lock) {
            return publicState.toString();
        }
    }

    /**
     * Returns true only when a picker was posted to the UI thread. A signed-out caller gets an
     * error state, a busy manager or an open picker is refused silently, and a full set publishes
     * a collecting message.
     */
    boolean pickPhotoLocationImage() {
        boolean hasAccess = hasAccess();
        synchronized (lock) {
            if (shutdown) {
                return false;
            }
            if (!hasAccess) {
                analyzedPhotoCount = 0;
                setStateLocked("error", "Спочатку увійдіть через Telegram.");
                publishSnapshotLocked();
                return false;
            }
            if (pickerInFlight || processingImages || analysisRunning) {
                return false;
            }
            if (photos.size() >= PhotoLocationRules.MAX_PHOTOS) {
                setStateLocked("collecting", "Можна додати не більше трьох фото.");
                publishSnapshotLocked();
                return false;
            }
            // Claimed under lock before posting, so two quick taps cannot both open a picker;
            // showSourcePicker rechecks it in case a clear ran in between.
            pickerInFlight = true;
        }
        activity.runOnUiThread(this::showSourcePicker);
        return true;
    }

    /**
     * Refused while busy or for an out-of-range index. Removal drops any candidate and queries,
     * recomputes the GPS conflict from the remaining photos and deletes the file outside the lock.
     */
    boolean removePhotoLocationImage(int index) {
        PreparedPhoto removed;
        synchronized (lock) {
            if (shutdown || processingImages || analysisRunning || index < 0 || index >= photos.size()) {
                return false;
            }
            removed = photos.remove(index);
            candidate = null;
            ocrQueries = new ArrayList<>();
            samePhotoTextAnalysisAvailable = false;
            analyzedPhotoCount = 0;
            updateMetadataStateLocked();
            status = photos.isEmpty() ? "idle" : "collecting";
            message = photos.isEmpty()
                    ? "Додайте 2–3 фото місцевості."
                    : collectionMessageLocked();
            publicState = buildStateLocked();
        }
        // removed is non-null here because the early return covers every invalid index.
        deleteQuietly(removed.file);
        publishCurrentState();
        return true;
    }

    /**
     * Always reports success; clearInternal itself does nothing after shutdown.
     */
    boolean clearPhotoLocationImages() {
        clearInternal(true, "Додайте 2–3 фото місцевості.");
        return true;
    }

    void handleSignedOut() {
        clearInternal(true, "Додайте 2–3 фото після входу.");
    }

    /**
     * Allows the metadata shortcut when the photos carry agreeing coordinates.
     */
    boolean locateByPhotos(String regionId) {
        return locateByPhotos(regionId, false);
    }

    /**
     * Forces the online text analysis even when the photos carry usable coordinates.
     */
    boolean locateByPhotoText(String regionId) {
        return locateByPhotos(regionId, true);
    }

    /**
     * Checks in order shutdown, busy, access, region and photo count; every failure but shutdown
     * publishes state and returns false. On success it bumps generation, marks analysis running
     * and queues either the metadata completion or the online request.
     */
    private boolean locateByPhotos(String regionId, boolean forceOnline) {
        // Region ids are compared trimmed and lowercased, so "Odesa_Oblast " becomes
        // "odesa_oblast"; null becomes the empty string.
        final String normalizedRegion = regionId == null
                ? ""
                : regionId.trim().toLowerCase(Locale.ROOT);
        boolean hasAccess = hasAccess();
        final List<PreparedPhoto> snapshot;
        final PhotoLocationRules.MetadataResolution metadata;
        final boolean quickMetadata;
        final long operationGeneration;
        synchronized (lock) {
            if (shutdown) {
                return false;
            }
            // While busy, only the current state is republished so the caller sees why nothing
            // started.
            if (processingImages || analysisRunning) {
                publicState = buildStateLocked();
                publishSnapshotLocked();
                return false;
            }
            if (!hasAccess) {
                analyzedPhotoCount = 0;
                setStateLocked("error", "Спочатку увійдіть через Telegram.");
                publishSnapshotLocked();
                return false;
            }
            if (!PhotoLocationRules.isSupportedRegion(normalizedRegion)) {
                analyzedPhotoCount = 0;
                setStateLocked("error", "Оберіть доступний регіон карти.");
                publishSnapshotLocked();
                return false;
            }
            // Too few photos is reported as insufficient rather than as an error, and any earlier
            // candidate is cleared.
            if (photos.size() < PhotoLocationRules.MIN_ANALYSIS_PHOTOS) {
                analyzedPhotoCount = 0;
                status = "insufficient";
                message = "Для пошуку потрібно щонайменше два фото.";
                candidate = null;
                ocrQueries = new ArrayList<>();
                publicState = buildStateLocked();
                publishSnapshotLocked();
                return false;
            }
            // The worker gets its own copy of the list and never reads photos directly.
            snapshot = new ArrayList<>(photos);
            metadata = resolveMetadata(snapshot);
            // The shortcut is taken only when text analysis was not forced, the photos agree on
            // one point without conflict and that point lies in the fixed region id checked here,
            // not the region chosen by the caller.
            quickMetadata = shouldUseMetadataShortcut(
                    forceOnline,
                    metadata.candidate != null,
                    metadata.conflict,
                    metadata.candidate != null
                            && PhotoLocationRules.isPointInsideRegion("odesa_oblast", metadata.candidate));
            analysisRunning = true;
            if (forceOnline) {
                // A forced text request sets this flag up front; metadata completion also sets it,
                // and a completed online analysis clears it.
                samePhotoTextAnalysisAvailable = true;
            }
            // Bumping generation invalidates any earlier task still queued; operationGeneration is
            // what the queued lambda compares against.
            generation += 1;
            operationGeneration = generation;
            analyzedPhotoCount = snapshot.size();
            status = "analyzing";
            message = quickMetadata
                    ? "Перевіряємо координати з фото…"
                    : "Шукаємо підказки на фото через захищений сервіс…";
            candidate = null;
            ocrQueries = new ArrayList<>();
            publicState = buildStateLocked();
        }
        publishCurrentState();
        // queue returns false after shutdown or when the executor rejects the task.
        boolean queued = queue(() -> {
            if (quickMetadata) {
                completeMetadataCandidate(metadata, operationGeneration);
                return;
            }
            analyzeOnline(normalizedRegion, snapshot, metadata.conflict, operationGeneration);
        });
        // The running flag must be undone here, or every later request would be refused as busy.
        if (!queued) {
            synchronized (lock) {
                if (isCurrentOperation(shutdown, operationGeneration, generation, true)) {
                    analysisRunning = false;
                    setStateLocked("error", "Не вдалося запустити пошук. Спробуйте ще раз.");
                }
            }
            publishCurrentState();
        }
        return queued;
    }

    /**
     * Claims only gallery and camera results. The pending camera URI and the picker flag are
     * cleared first, so every result, including a cancel, frees the picker.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_GALLERY && requestCode != REQUEST_CAMERA) {
            return false;
        }
        final Uri cameraUri;
        synchronized (lock) {
            cameraUri = pendingCameraUri;
            pendingCameraUri = null;
            pickerInFlight = false;
        }
        // The grant given to the camera app is revoked once it has returned; a failure to revoke
        // is ignored.
        if (requestCode == REQUEST_CAMERA && cameraUri != null) {
            try {
                activity.revokeUriPermission(cameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (RuntimeException ignored) {
            }
        }
        // Cancelled or failed capture: the empty file created for the camera is removed and the
        // unchanged state republished.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                deleteQuietly(PhotoTempFileProvider.cameraFile(activity));
            }
            publishCurrentState();
            return true;
        }
        // Results arriving after sign-out are discarded and the manager cleared, deleting any
        // camera output.
        if (!hasAccess()) {
            if (requestCode == REQUEST_CAMERA) {
                deleteQuietly(PhotoTempFileProvider.cameraFile(activity));
            }
            handleSignedOut();
            return true;
        }
        // Camera results use the URI saved at launch rather than the returned Intent; gallery
        // results read ClipData and data.
        final List<Uri> selections = requestCode == REQUEST_CAMERA
                ? cameraSelection(cameraUri)
                : gallerySelections(data);
        if (selections.isEmpty()) {
            publishError("Не вдалося прочитати вибране фото.");
            return true;
        }
        // Camera shots skip the media-location prompt and have their temp file deleted once
        // prepared.
        beginSelectionPreparation(selections, requestCode == REQUEST_CAMERA);
        return true;
    }

    /**
     * The grant result is not examined here: resuming queues the parked selections either way, and
     * originalMetadataUri rechecks the permission when each photo is read.
     */
    boolean handleRequestPermissionsResult(int requestCode) {
        if (requestCode != REQUEST_MEDIA_LOCATION) {
            return false;
        }
        final long completedGeneration;
        synchronized (lock) {
            mediaLocationPermissionRequestInFlight = false;
            completedGeneration = mediaLocationPermissionRequestGeneration;
            mediaLocationPermissionRequestGeneration = -1;
        }
        resumePendingMediaLocationSelection(completedGeneration);
        return true;
    }

    /**
     * Claims the processing flag and a new generation, then either parks gallery selections behind
     * the media-location explanation or queues preparation directly. Selections beyond the free
     * slots are dropped; if one slot remains, only the first selected item is kept.
     */
    private void beginSelectionPreparation(List<Uri> selections, boolean fromCamera) {
        final long operationGeneration;
        synchronized (lock) {
            int remaining = PhotoLocationRules.MAX_PHOTOS - photos.size();
            if (remaining <= 0 || shutdown) {
                return;
            }
            if (selections.size() > remaining) {
                selections = new ArrayList<>(
                        selections.subList(0, remaining));
            }
            processingImages = true;
            operationGeneration = generation + 1;
            generation = operationGeneration;
            analyzedPhotoCount = 0;
            status = "preparing";
            message = "Безпечно готуємо фото…";
            candidate = null;
            ocrQueries = new ArrayList<>();
            publicState = buildStateLocked();
        }
        publishCurrentState();
        // Copied so later changes to the caller's list cannot affect what is parked or queued.
        final List<Uri> pendingSelections = new ArrayList<>(selections);
        if (!fromCamera && shouldRequestMediaLocationPermission(pendingSelections)) {
            final boolean queuedPermission;
            synchronized (lock) {
                // Parks only if no clear or shutdown ran since the generation was claimed above.
                queuedPermission = !shutdown && operationGeneration == generation;
                if (queuedPermission) {
                    pendingMediaLocationSelections = pendingSelections;
                    pendingMediaLocationGeneration = operationGeneration;
                } else if (!shutdown && operationGeneration == generation) {
                    processingImages = false;
                }
            }
            if (queuedPermission) {
                // The dialog is built and shown on the UI thread; the generation lets it detect
                // that it has become stale.
                activity.runOnUiThread(() ->
                        showMediaLocationPermissionExplanation(operationGeneration));
            }
            return;
        }
        queueSelectionPreparation(pendingSelections, fromCamera, operationGeneration);
    }

    /**
     * On a failed queue the busy flag is released and an error set only if this operation still
     * owns the current generation.
     */
    private void queueSelectionPreparation(List<Uri> selections, boolean fromCamera,
            long operationGeneration) {
        final List<Uri> pendingSelections = new ArrayList<>(selections);
        if (!queue(() -> processSelections(pendingSelections, fromCamera, operationGeneration))) {
            synchronized (lock) {
                if (!shutdown && operationGeneration == generation) {
                    processingImages = false;
                    setStateLocked("error", "Не вдалося підготувати фото. Спробуйте ще раз.");
                }
            }
            publishCurrentState();
        }
    }

    /**
     * Sets shutdown and bumps generation under lock so every worker and dialog callback sees the
     * run as stale, then does the slow parts outside the lock: dismissing dialogs on the UI
     * thread, revoking the camera grant, deleting files, interrupting the executor and emptying
     * the working directories. A second call returns at once.
     */
    void shutdown() {
        final List<File> files;
        final Uri cameraUri;
        final AlertDialog dialog;
        final AlertDialog permissionDialog;
        synchronized (lock) {
            if (shutdown) {
                return;
            }
            shutdown = true;
            generation += 1;
            files = photoFilesLocked();
            photos.clear();
            candidate = null;
            evidence.clear();
            ocrQueries.clear();
            cameraUri = pendingCameraUri;
            pendingCameraUri = null;
            dialog = pickerDialog;
            pickerDialog = null;
            permissionDialog = mediaLocationPermissionDialog;
            mediaLocationPermissionDialog = null;
            pendingMediaLocationSelections = new ArrayList<>();
            pendingMediaLocationGeneration = -1;
            mediaLocationPermissionRequestInFlight = false;
            mediaLocationPermissionRequestGeneration = -1;
        }
        if (dialog != null) {
            activity.runOnUiThread(dialog::dismiss);
        }
        if (permissionDialog != null) {
            activity.runOnUiThread(permissionDialog::dismiss);
        }
        if (cameraUri != null) {
            try {
                activity.revokeUriPermission(cameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (RuntimeException ignored) {
            }
        }
        for (File file : files) {
            deleteQuietly(file);
        }
        deleteQuietly(PhotoTempFileProvider.cameraFile(activity));
        // Interrupts the worker; processSelections checks the interrupt flag between photos, and
        // anything it finishes fails the generation check.
        executor.shutdownNow();
        cleanupStaleFiles();
    }

    /**
     * Runs on the UI thread. The shutdown and pickerInFlight checks are repeated after the dialog
     * is built because a clear can run on another thread in between; pickerDialog is recorded so
     * clearInternal and shutdown can dismiss it.
     */
    private void showSourcePicker() {
        synchronized (lock) {
            if (shutdown || !pickerInFlight || activity.isFinishing() || activity.isDestroyed()) {
                pickerInFlight = false;
                return;
            }
        }
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Додати фото місцевості")
                .setItems(new CharSequence[]{"Зробити фото", "Обрати з галереї"},
                        (ignored, which) -> {
                            // The dialog is closing, so its reference is dropped; pickerInFlight
                            // stays set until the launched activity returns. Item 0 is the camera,
                            // any other item the gallery.
                            synchronized (lock) {
                                pickerDialog = null;
                            }
                            if (which == 0) {
                                launchCamera();
                            } else {
                                launchGallery();
                            }
                        })
                .setNegativeButton("Скасувати", (ignored, which) -> cancelPicker())
                .setOnCancelListener(ignored -> cancelPicker())
                .create();
        synchronized (lock) {
            if (shutdown || !pickerInFlight) {
                return;
            }
            pickerDialog = dialog;
        }
        // show can throw if the window is no longer valid; the picker is then released and an
        // error published.
        try {
            dialog.show();
        } catch (RuntimeException exception) {
            synchronized (lock) {
                if (pickerDialog == dialog) {
                    pickerDialog = null;
                }
                pickerInFlight = false;
            }
            publishError("Не вдалося відкрити вибір фото.");
        }
    }

    /**
     * Shared by the cancel button and the dialog's cancel listener so either path frees the
     * picker.
     */
    private void cancelPicker() {
        synchronized (lock) {
            pickerDialog = null;
            pickerInFlight = false;
        }
        publishCurrentState();
    }

    /**
     * Uses the document picker with multiple selection; the result is capped and deduplicated in
     * gallerySelections.
     */
    private void launchGallery() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            activity.startActivityForResult(intent, REQUEST_GALLERY);
        } catch (RuntimeException exception) {
            synchronized (lock) {
                pickerInFlight = false;
            }
            publishError("На пристрої немає доступної галереї.");
        }
    }

    /**
     * Asks only on Android 10 and later and only when at least one selection comes from a source
     * for which PhotoMediaLocationPolicy supports original lookup; the final decision is left to
     * that policy.
     */
    private boolean shouldRequestMediaLocationPermission(List<Uri> selections) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        boolean permissionGranted = hasMediaLocationPermission();
        boolean hasEligibleSource = false;
        for (Uri selection : selections) {
            if (PhotoMediaLocationPolicy.supportsOriginalLookup(classifySource(selection))) {
                hasEligibleSource = true;
                break;
            }
        }
        return PhotoMediaLocationPolicy.shouldRequestPermission(
                Build.VERSION.SDK_INT,
                permissionGranted,
                hasEligibleSource
        );
    }

    /**
     * Shows an explanation before the system prompt. It bails out if the operation is stale,
     * nothing is parked or a request is already in flight, and resumes without location if the
     * activity is going away. Each button clears the dialog reference first; declining or
     * cancelling resumes without the permission, allowing starts the system request.
     */
    private void showMediaLocationPermissionExplanation(long operationGeneration) {
        final boolean explanationNotNeeded;
        synchronized (lock) {
            explanationNotNeeded = !isCurrentOperation(shutdown, operationGeneration, generation, true)
                    || pendingMediaLocationGeneration != operationGeneration
                    || pendingMediaLocationSelections.isEmpty()
                    || mediaLocationPermissionRequestInFlight;
        }
        if (explanationNotNeeded) {
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            resumePendingMediaLocationSelection(operationGeneration);
            return;
        }
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Геомітка фото")
                .setMessage("RENVENIX може прочитати лише геомітку вибраних фото, щоб запропонувати точку на карті. Без дозволу залишаться доступними аналіз написів і ручний пошук адреси.")
                .setNegativeButton("Без геомітки", (unusedDialog, which) -> {
                    synchronized (lock) {
                        mediaLocationPermissionDialog = null;
                    }
                    resumePendingMediaLocationSelection(operationGeneration);
                })
                .setPositiveButton("Дозволити", (unusedDialog, which) -> {
                    synchronized (lock) {
                        mediaLocationPermissionDialog = null;
                    }
                    requestMediaLocationPermission(operationGeneration);
                })
                .setOnCancelListener(unusedDialog -> {
                    synchronized (lock) {
                        mediaLocationPermissionDialog = null;
                    }
                    resumePendingMediaLocationSelection(operationGeneration);
                })
                .create();
        // Rechecked after building, since the parked operation may have been cleared while the
        // dialog was created.
        synchronized (lock) {
            if (!isCurrentOperation(shutdown, operationGeneration, generation, true)
                    || pendingMediaLocationGeneration != operationGeneration) {
                return;
            }
            mediaLocationPermissionDialog = dialog;
        }
        // If showing fails, the photos are still prepared, just without an original-location
        // lookup.
        try {
            dialog.show();
        } catch (RuntimeException exception) {
            synchronized (lock) {
                if (mediaLocationPermissionDialog == dialog) {
                    mediaLocationPermissionDialog = null;
                }
            }
            resumePendingMediaLocationSelection(operationGeneration);
        }
    }

    /**
     * Goes straight to preparation when the permission does not exist on this version or is
     * already granted. Otherwise it marks the request in flight with its generation, which
     * handleRequestPermissionsResult reads back; if the request throws, the marks are undone and
     * preparation resumes.
     */
    private void requestMediaLocationPermission(long operationGeneration) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasMediaLocationPermission()) {
            resumePendingMediaLocationSelection(operationGeneration);
            return;
        }
        synchronized (lock) {
            if (!isCurrentOperation(shutdown, operationGeneration, generation, true)
                    || pendingMediaLocationGeneration != operationGeneration
                    || pendingMediaLocationSelections.isEmpty()
                    || mediaLocationPermissionRequestInFlight) {
                return;
            }
            mediaLocationPermissionRequestInFlight = true;
            mediaLocationPermissionRequestGeneration = operationGeneration;
        }
        try {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION},
                    REQUEST_MEDIA_LOCATION);
        } catch (RuntimeException exception) {
            synchronized (lock) {
                mediaLocationPermissionRequestInFlight = false;
                mediaLocationPermissionRequestGeneration = -1;
            }
            resumePendingMediaLocationSelection(operationGeneration);
        }
    }

    /**
     * Queues parked selections when they belong to operationGeneration and
     * PhotoMediaLocationPolicy.canResumeSelection allows it. If they belong to it but resuming is
     * not allowed, the parked list is dropped and, while the generation is still current, the busy
     * flag released, publishing an error only when access was lost. A non-matching generation
     * leaves everything as it is.
     */
    private void resumePendingMediaLocationSelection(long operationGeneration) {
        boolean hasAccess = hasAccess();
        final boolean changed;
        final List<Uri> selections;
        synchronized (lock) {
            boolean matchesPendingOperation = pendingMediaLocationGeneration == operationGeneration;
            boolean eligible = matchesPendingOperation
                    && PhotoMediaLocationPolicy.canResumeSelection(
                    shutdown,
                    operationGeneration,
                    generation,
                    hasAccess
            );
            if (eligible) {
                changed = false;
                selections = new ArrayList<>(pendingMediaLocationSelections);
                pendingMediaLocationSelections = new ArrayList<>();
                pendingMediaLocationGeneration = -1;
            } else {
                selections = null;
                if (matchesPendingOperation) {
                    pendingMediaLocationSelections = new ArrayList<>();
                    pendingMediaLocationGeneration = -1;
                    if (isCurrentOperation(shutdown, operationGeneration, generation, true)) {
                        processingImages = false;
                        if (!hasAccess) {
                            setStateLocked("error", "Спочатку увійдіть через Telegram.");
                            changed = true;
                        } else {
                            changed = false;
                        }
                    } else {
                        changed = false;
                    }
                } else {
                    changed = false;
                }
            }
        }
        if (changed) {
            publishCurrentState();
        }
        if (selections == null) {
            return;
        }
        queueSelectionPreparation(selections, false, operationGeneration);
    }

    /**
     * False below Android 10, where this permission does not exist.
     */
    private boolean hasMediaLocationPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && activity.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A failing isDocumentUri is treated as a plain URI; a null URI passes null scheme and
     * authority to PhotoMediaLocationPolicy.classify.
     */
    private PhotoMediaLocationPolicy.Source classifySource(Uri uri) {
        boolean documentProviderUri = false;
        try {
            if (uri != null) {
                documentProviderUri = DocumentsContract.isDocumentUri(activity, uri);
            }
        } catch (RuntimeException ignored) {
        }
        return PhotoMediaLocationPolicy.classify(
                Build.VERSION.SDK_INT,
                uri == null ? null : uri.getScheme(),
                uri == null ? null : uri.getAuthority(),
                documentProviderUri
        );
    }

    /**
     * Prepares an empty output file before launching capture so the file provider has a file to
     * grant, and puts the URI in ClipData so the read/write grant flags apply to it. If the picker
     * was cleared meanwhile, the file is deleted and nothing launches.
     */
    private void launchCamera() {
        try {
            File file = PhotoTempFileProvider.cameraFile(activity);
            File parent = file.getParentFile();
            if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
                throw new IOException("Camera directory is unavailable");
            }
            deleteQuietly(file);
            // Creates or truncates the file to zero length; the camera app writes the photo into
            // it.
            try (FileOutputStream output = new FileOutputStream(file, false)) {
                output.flush();
            }
            Uri uri = PhotoTempFileProvider.cameraUri(activity);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("Фото місцевості", uri));
            // The URI is stored only while the picker is still claimed; a capture returning after
            // a clear finds no URI and selects nothing.
            synchronized (lock) {
                if (shutdown || !pickerInFlight) {
                    deleteQuietly(file);
                    return;
                }
                pendingCameraUri = uri;
            }
            activity.startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException exception) {
            synchronized (lock) {
                pickerInFlight = false;
                pendingCameraUri = null;
            }
            deleteQuietly(PhotoTempFileProvider.cameraFile(activity));
            publishError("На пристрої немає доступної камери.");
        } catch (IOException | RuntimeException exception) {
            synchronized (lock) {
                pickerInFlight = false;
                pendingCameraUri = null;
            }
            deleteQuietly(PhotoTempFileProvider.cameraFile(activity));
            publishError("Не вдалося підготувати камеру.");
        }
    }

    /**
     * Collects at most MAX_PHOTOS content URIs, ClipData items first and then the single data URI,
     * skipping other schemes and repeats; for example, ClipData holding A and B plus data A yields
     * [A, B].
     */
    private List<Uri> gallerySelections(Intent data) {
        List<Uri> result = new ArrayList<>();
        if (data == null) {
            return result;
        }
        Set<String> seen = new HashSet<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int index = 0; index < clipData.getItemCount() && result.size() < PhotoLocationRules.MAX_PHOTOS; index++) {
                Uri uri = clipData.getItemAt(index).getUri();
                if (isContentUri(uri) && seen.add(uri.toString())) {
                    result.add(uri);
                }
            }
        }
        Uri single = data.getData();
        if (result.size() < PhotoLocationRules.MAX_PHOTOS && isContentUri(single) && seen.add(single.toString())) {
            result.add(single);
        }
        return result;
    }

    /**
     * Empty when the saved URI is null or not a content URI, which the caller reports as a read
     * failure.
     */
    private static List<Uri> cameraSelection(Uri uri) {
        List<Uri> result = new ArrayList<>();
        if (isContentUri(uri)) {
            result.add(uri);
        }
        return result;
    }

    private static boolean isContentUri(Uri uri) {
        return uri != null && "content".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Runs on the executor. Each photo is prepared independently, and any failure, including
     * OutOfMemoryError, only counts as a rejection. The loop stops early once the generation is
     * stale or the thread is interrupted.
     */
    private void processSelections(List<Uri> selections, boolean fromCamera,
            long operationGeneration) {
        List<PreparedPhoto> prepared = new ArrayList<>();
        int rejected = 0;
        try {
            for (Uri selection : selections) {
                if (!isOperationCurrent(operationGeneration) || Thread.currentThread().isInterrupted()) {
                    break;
                }
                try {
                    prepared.add(processOne(selection));
                } catch (ImageRejectedException | IOException | RuntimeException | OutOfMemoryError ignored) {
                    rejected += 1;
                }
            }
        } finally {
            // The camera temp file is deleted whatever happened, since the prepared copy lives in
            // its own file.
            if (fromCamera) {
                deleteQuietly(PhotoTempFileProvider.cameraFile(activity));
            }
        }
        boolean hasAccess = hasAccess();
        synchronized (lock) {
            // Stale results are not kept and their files are deleted. If only access was lost the
            // generation is still ours, so the busy flag is released here; after a clear,
            // clearInternal has already released it.
            if (!isCurrentOperation(shutdown, operationGeneration, generation, hasAccess)) {
                for (PreparedPhoto item : prepared) {
                    deleteQuietly(item.file);
                }
                if (ownsProcessingGeneration(operationGeneration, generation)) {
                    processingImages = false;
                }
                return;
            }
            // Free slots are recomputed under the lock and surplus prepared files deleted, keeping
            // photos within MAX_PHOTOS.
            int remaining = PhotoLocationRules.MAX_PHOTOS - photos.size();
            boolean added = false;
            for (PreparedPhoto item : prepared) {
                if (remaining > 0) {
                    photos.add(item);
                    remaining -= 1;
                    added = true;
                } else {
                    deleteQuietly(item.file);
                }
            }
            processingImages = false;
            candidate = null;
            ocrQueries = new ArrayList<>();
            samePhotoTextAnalysisAvailable = false;
            updateMetadataStateLocked();
            // When nothing was accepted the status becomes error, but photos prepared earlier stay
            // in the list.
            if (added) {
                status = "collecting";
                message = collectionMessageLocked();
                if (rejected > 0) {
                    message += " Частину файлів відхилено.";
                }
            } else {
                status = "error";
                message = "Фото не підтримується або має завеликий розмір.";
            }
            publicState = buildStateLocked();
        }
        publishCurrentState();
    }

    /**
     * Produces a re-encoded copy of one selection: size checks, EXIF from the copy and optionally
     * the original, subsampled decode, rotation, scaling, flattening, size-limited JPEG,
     * thumbnail, then a new file. The source and encoded byte arrays are zeroed and the bitmap
     * recycled in every outcome; the file is kept only on success.
     */
    private PreparedPhoto processOne(Uri uri) throws IOException, ImageRejectedException {
        ContentResolver resolver = activity.getContentResolver();
        // An unknown size is -1 and passes this check; readLimited still enforces the cap while
        // reading.
        long declaredSize = declaredSize(resolver, uri);
        if (declaredSize > PhotoLocationRules.MAX_SOURCE_BYTES) {
            throw new ImageRejectedException();
        }
        byte[] originalBytes = readSelectedSource(resolver, uri);
        Bitmap bitmap = null;
        byte[] encoded = null;
        File file = null;
        boolean success = false;
        try {
            ExifSnapshot metadata = readExif(originalBytes);
            ExifSnapshot originalMetadata =
                    readOriginalExifIfAvailable(resolver, uri);
            // Orientation always comes from the selected bytes;
            // PhotoMediaLocationPolicy.chooseLocation decides between the two locations.
            metadata = new ExifSnapshot(
                    metadata.orientation,
                    PhotoMediaLocationPolicy.chooseLocation(
                            metadata.location,
                            originalMetadata == null ? null : originalMetadata.location
                    )
            );
            // A bounds-only decode reads dimensions and MIME type without allocating pixels, so
            // oversized or non-image input is rejected before the full decode.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(originalBytes, 0, originalBytes.length, bounds);
            // GIFs are refused along with anything whose MIME type is missing or not an image
            // type.
            if (!PhotoLocationRules.isSafeSource(bounds.outWidth, bounds.outHeight, originalBytes.length)
                    || bounds.outMimeType == null
                    || !bounds.outMimeType.toLowerCase(Locale.ROOT).startsWith("image/")
                    || "image/gif".equalsIgnoreCase(bounds.outMimeType)) {
                throw new ImageRejectedException();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Subsampling is chosen from the bounds so the full decode already stays within
            // memory; scaleToFit then sets the exact size.
            options.inSampleSize = PhotoLocationRules.calculateInSampleSize(bounds.outWidth, bounds.outHeight);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeByteArray(originalBytes, 0, originalBytes.length, options);
            if (bitmap == null) {
                throw new ImageRejectedException();
            }
            bitmap = normalizeOrientation(bitmap, metadata.orientation);
            bitmap = scaleToFit(bitmap, PhotoLocationRules.MAX_OUTPUT_DIMENSION);
            bitmap = flattenForJpeg(bitmap);
            EncodedImage image = encodeWithinLimit(bitmap);
            // encodeWithinLimit may have replaced the bitmap with a smaller one, so the returned
            // bitmap is the one still to recycle.
            bitmap = image.bitmap;
            encoded = image.bytes;
            // The thumbnail is cut from the final bitmap, so it shows the same orientation and
            // content as the upload.
            String thumbnail = makeThumbnailDataUrl(bitmap);
            file = createPreparedFile();
            try (FileOutputStream output = new FileOutputStream(file, false)) {
                output.write(encoded);
                output.flush();
            }
            success = true;
            // Only the file, the thumbnail and the chosen location outlive this call.
            return new PreparedPhoto(file, thumbnail, metadata.location);
        } finally {
            Arrays.fill(originalBytes, (byte) 0);
            if (encoded != null) {
                Arrays.fill(encoded, (byte) 0);
            }
            if (!success && file != null) {
                deleteQuietly(file);
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * A null stream becomes an IOException so the caller counts a rejection.
     */
    private static byte[] readSelectedSource(ContentResolver resolver, Uri uri)
            throws IOException {
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) {
                throw new IOException("Image stream unavailable");
            }
            return readLimited(input, PhotoLocationRules.MAX_SOURCE_BYTES);
        }
    }

    /**
     * Best effort: a missing URI, null stream, read error or oversize original yields null rather
     * than rejecting the photo.
     */
    private ExifSnapshot readOriginalExifIfAvailable(ContentResolver resolver, Uri uri) {
        Uri originalUri = originalMetadataUri(uri);
        if (originalUri == null) {
            return null;
        }
        byte[] buffer = null;
        try (InputStream input = resolver.openInputStream(originalUri)) {
            if (input == null) {
                return null;
            }
            buffer = readLimited(input, PhotoLocationRules.MAX_SOURCE_BYTES);
            return readExif(buffer);
        } catch (IOException | RuntimeException exception) {
            return null;
        } finally {
            if (buffer != null) {
                Arrays.fill(buffer, (byte) 0);
            }
        }
    }

    /**
     * Returns a URI for the unredacted original only when the policy allows it for this Android
     * version, permission state and source. Document URIs are first mapped to their MediaStore
     * URI, and anything outside the MediaStore authority is refused before setRequireOriginal.
     */
    private Uri originalMetadataUri(Uri uri) {
        PhotoMediaLocationPolicy.Source source = classifySource(uri);
        if (!PhotoMediaLocationPolicy.shouldAttemptOriginal(
                Build.VERSION.SDK_INT,
                hasMediaLocationPermission(),
                source
        )) {
            return null;
        }
        Uri target = uri;
        if (PhotoMediaLocationPolicy.needsDocumentConversion(source)) {
            try {
                target = MediaStore.getMediaUri(activity, uri);
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        if (target == null || !MediaStore.AUTHORITY.equals(target.getAuthority())) {
            return null;
        }
        try {
            return MediaStore.setRequireOriginal(target);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
    /**
     * Parses EXIF from memory. Unreadable EXIF gives normal orientation and no location; a
     * location is kept only when a two-element pair forms a GeoPoint that reports itself valid.
     */
    private static ExifSnapshot readExif(byte[] bytes) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        PhotoLocationRules.GeoPoint location = null;
        try (ByteArrayInputStream input = new ByteArrayInputStream(bytes)) {
            ExifInterface exif = new ExifInterface(input);
            orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );
            double[] latLon = exif.getLatLong();
            if (latLon != null && latLon.length == 2) {
                PhotoLocationRules.GeoPoint value = new PhotoLocationRules.GeoPoint(latLon[0], latLon[1]);
                if (value.isValid()) {
                    location = value;
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return new ExifSnapshot(orientation, location);
    }

    /**
     * Maps the EXIF orientation to a transform: plain rotations, a horizontal mirror, and vertical
     * flip, transpose and transverse built as a rotation followed by a horizontal mirror. Normal,
     * undefined or unknown values return the bitmap untouched. The source is recycled only when a
     * new bitmap was made.
     */
    private static Bitmap normalizeOrientation(Bitmap source, int orientation)
            throws ImageRejectedException {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(270);
                matrix.postScale(-1, 1);
                break;
            default:
                return source;
        }
        try {
            Bitmap rotated = Bitmap.createBitmap(
                    source,
                    0,
                    0,
                    source.getWidth(),
                    source.getHeight(),
                    matrix,
                    true
            );
            if (rotated != source) {
                source.recycle();
            }
            return rotated;
        } catch (RuntimeException exception) {
            throw new ImageRejectedException();
        }
    }

    /**
     * Downscales so the long edge equals maxEdge, keeping the aspect ratio; 4000×3000 with maxEdge
     * 2000 gives ratio 0.5 and 2000×1500. Each side stays at least 1 pixel.
     */
    private static Bitmap scaleToFit(Bitmap source, int maxEdge) throws ImageRejectedException {
        int width = source.getWidth();
        int height = source.getHeight();
        int longEdge = Math.max(width, height);
        if (longEdge <= maxEdge) {
            return source;
        }
        double ratio = maxEdge / (double) longEdge;
        int nextWidth = Math.max(1, (int) Math.round(width * ratio));
        int nextHeight = Math.max(1, (int) Math.round(height * ratio));
        try {
            Bitmap scaled = Bitmap.createScaledBitmap(source, nextWidth, nextHeight, true);
            if (scaled != source) {
                source.recycle();
            }
            return scaled;
        } catch (RuntimeException exception) {
            throw new ImageRejectedException();
        }
    }

    /**
     * JPEG has no alpha, so the image is drawn over opaque black and transparent areas come out
     * black. The source is recycled once drawn.
     */
    private static Bitmap flattenForJpeg(Bitmap source) throws ImageRejectedException {
        try {
            Bitmap flattened = Bitmap.createBitmap(
                    source.getWidth(),
                    source.getHeight(),
                    Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(flattened);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(source, 0, 0, null);
            source.recycle();
            return flattened;
        } catch (RuntimeException exception) {
            throw new ImageRejectedException();
        }
    }

    /**
     * Tries up to 7 times to get a JPEG within MAX_JPEG_BYTES, shrinking both sides between tries
     * by the square root of limit/size times 0.94, clamped to 0.55–0.88. An output 1.5 times the
     * limit gives about 0.77; 4 times the limit gives 0.47, raised to 0.55. The caller owns the
     * returned bitmap and bytes.
     */
    private static EncodedImage encodeWithinLimit(Bitmap source)
            throws IOException, ImageRejectedException {
        Bitmap current = source;
        byte[] output = null;
        try {
            for (int attempt = 0; attempt < 7; attempt++) {
                // The previous oversized attempt is zeroed before being replaced.
                if (output != null) {
                    Arrays.fill(output, (byte) 0);
                }
                output = compressJpeg(current, JPEG_QUALITY);
                if (output.length <= PhotoLocationRules.MAX_JPEG_BYTES) {
                    return new EncodedImage(current, output);
                }
                double ratio = Math.sqrt(PhotoLocationRules.MAX_JPEG_BYTES / (double) output.length) * 0.94;
                ratio = Math.min(0.88, Math.max(0.55, ratio));
                int nextWidth = Math.max(1, (int) Math.floor(current.getWidth() * ratio));
                int nextHeight = Math.max(1, (int) Math.floor(current.getHeight() * ratio));
                // Once a side can no longer shrink, as at 1 pixel, further attempts cannot help.
                if (nextWidth >= current.getWidth() || nextHeight >= current.getHeight()) {
                    break;
                }
                Bitmap scaled;
                try {
                    scaled = Bitmap.createScaledBitmap(current, nextWidth, nextHeight, true);
                } catch (RuntimeException exception) {
                    throw new ImageRejectedException();
                }
                if (scaled != current) {
                    current.recycle();
                }
                current = scaled;
            }
            // Reached after 7 oversized attempts or when shrinking stopped.
            throw new ImageRejectedException();
        } catch (IOException | ImageRejectedException exception) {
            if (output != null) {
                Arrays.fill(output, (byte) 0);
            }
            if (current != null && !current.isRecycled()) {
                current.recycle();
            }
            throw exception;
        } catch (RuntimeException exception) {
            if (output != null) {
                Arrays.fill(output, (byte) 0);
            }
            if (current != null && !current.isRecycled()) {
                current.recycle();
            }
            throw new ImageRejectedException();
        }
    }

    /**
     * A false return from compress becomes an IOException.
     */
    private static byte[] compressJpeg(Bitmap bitmap, int quality) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
            throw new IOException("JPEG encoder failed");
        }
        return output.toByteArray();
    }

    /**
     * Scales so the long edge is at most 180 pixels, never enlarging; 1200×900 gives ratio 0.15
     * and 180×135. The JPEG at quality 62 must fit in 64 KiB and is embedded as unwrapped Base64.
     */
    private static String makeThumbnailDataUrl(Bitmap source) throws IOException {
        int width = source.getWidth();
        int height = source.getHeight();
        double ratio = Math.min(1.0, THUMBNAIL_DIMENSION / (double) Math.max(width, height));
        Bitmap thumbnail = Bitmap.createScaledBitmap(
                source,
                Math.max(1, (int) Math.round(width * ratio)),
                Math.max(1, (int) Math.round(height * ratio)),
                true
        );
        byte[] bytes = null;
        try {
            bytes = compressJpeg(thumbnail, 62);
            if (bytes.length > 65536) {
                throw new IOException("Thumbnail is too large");
            }
            return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
        } finally {
            if (bytes != null) {
                Arrays.fill(bytes, (byte) 0);
            }
            // createScaledBitmap can return the source itself when no scaling is needed; the
            // source belongs to the caller and must not be recycled here.
            if (thumbnail != source) {
                thumbnail.recycle();
            }
        }
    }

    /**
     * Names are random UUIDs; an existing file is treated as an error rather than overwritten.
     */
    private File createPreparedFile() throws IOException {
        File directory = preparedDirectory();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Photo directory unavailable");
        }
        File file = new File(directory, "photo-" + UUID.randomUUID() + ".jpg");
        if (file.exists()) {
            throw new IOException("Photo file collision");
        }
        return file;
    }

    /**
     * Finishes the metadata shortcut only if this analysis is still current and running. The
     * agreed EXIF point becomes the candidate, text analysis of the same photos is offered and the
     * photos stay in the list.
     */
    private void completeMetadataCandidate(PhotoLocationRules.MetadataResolution metadata,
            long operationGeneration) {
        synchronized (lock) {
            if (!isCurrentOperation(shutdown, operationGeneration, generation, true)
                    || !analysisRunning) {
                return;
            }
            analysisRunning = false;
            samePhotoTextAnalysisAvailable = true;
            metadataConflict = false;
            status = "candidate";
            message = "Знайдено координати в метаданих фото. Перевірте точку або окремо проаналізуйте написи.";
            candidate = new Candidate(
                    metadata.candidate.latitude,
                    metadata.candidate.longitude,
                    metadata.radiusMeters,
                    "Координати з фото"
            );
            evidence = new ArrayList<>();
            evidence.add("EXIF-координати знайдено. Це підказка, а не поточний GPS; перевірте точку на карті.");
            ocrQueries = new ArrayList<>();
            publicState = buildStateLocked();
        }
        publishCurrentState();
    }

    /**
     * Runs on the executor. Builds the request once, then runs up to two rounds of session plus
     * locate; a 401 from either call in the first round retries with a new device proof. A
     * validated response replaces the photos with the server's status, message, evidence and
     * queries, and errors map to offline, sign-out or server texts.
     */
    private void analyzeOnline(String region, List<PreparedPhoto> snapshot, boolean conflict,
            long operationGeneration) {
        try {
            String requestId = UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
            JSONObject locateRequest = buildLocateRequest(region, requestId, snapshot);
            PhotoLocationApiClient.Response locateResponse = null;
            for (int attempt = 0; attempt < 2; attempt++) {
                // Checked before each network step so a clear, shutdown or sign-out stops the
                // request; the IllegalStateException lands in the catch below.
                ensureOperationCurrent(operationGeneration);
                NavigatorAuthManager.DeviceProof proof =
                        authManager.createPhotoSessionProof();
                JSONObject sessionRequest = new JSONObject();
                sessionRequest.put("refresh_token", proof.refreshToken);
                sessionRequest.put("device_key_hash", proof.deviceKeyHash);
                sessionRequest.put("timestamp", proof.timestampSeconds);
                sessionRequest.put("device_signature", proof.deviceSignature);
                PhotoLocationApiClient.Response sessionResponse =
                        apiClient.createSession(sessionRequest);
                // The first 401 restarts the loop with a fresh proof; a second 401 is not
                // successful and is thrown as ServerFailure.
                if (sessionResponse.statusCode == 401 && attempt == 0) {
                    continue;
                }
                if (!sessionResponse.isSuccessful()) {
                    throw new ServerFailure(sessionResponse.statusCode, sessionResponse.errorCode());
                }
                String photoToken = validatePhotoToken(sessionResponse.json);
                ensureOperationCurrent(operationGeneration);
                locateResponse = apiClient.locate(locateRequest, photoToken);
                if (locateResponse.statusCode == 401 && attempt == 0) {
                    continue;
                }
                break;
            }
            // A second locate 401 leaves the loop through break and fails here as ServerFailure
            // with that status.
            if (locateResponse == null || !locateResponse.isSuccessful()) {
                int failureStatus = locateResponse == null ? 500 : locateResponse.statusCode;
                String failureCode = locateResponse == null
                        ? "server_error"
                        : locateResponse.errorCode();
                throw new ServerFailure(failureStatus, failureCode);
            }
            ServerResult server = validateServerResult(locateResponse.json, snapshot.size());
            // Results are applied only if the operation is still current and running; otherwise
            // they are dropped silently.
            synchronized (lock) {
                if (!isCurrentOperation(shutdown, operationGeneration, generation, true)
                        || !analysisRunning) {
                    return;
                }
                // After a completed analysis the prepared files are deleted and the list emptied,
                // so the next search starts from new photos.
                clearPhotoFilesLocked();
                photos.clear();
                analysisRunning = false;
                samePhotoTextAnalysisAvailable = false;
                metadataConflict = conflict;
                candidate = null;
                status = "candidates".equals(server.serverStatus) ? "candidate" : "insufficient";
                message = server.message.isEmpty()
                        ? "candidate".equals(status)
                        ? "Знайдено підказки. Перевірте результати на карті."
                        : "За цими фото недостатньо даних для пошуку."
                        : server.message;
                if (conflict) {
                    // The conflict flag captured when the search started prefixes the message.
                    message = "GPS-дані фото суперечать одне одному. " + message;
                }
                evidence = server.evidence;
                ocrQueries = server.queries;
                publicState = buildStateLocked();
            }
            publishCurrentState();
        } catch (OutOfMemoryError exception) {
            // OutOfMemoryError is caught separately because it is not an Exception.
            finishAnalysisFailure(operationGeneration, "error",
                    "Недостатньо пам’яті для обробки фото. Спробуйте інші фото.");
        } catch (Exception exception) {
            if (isOffline(exception)) {
                finishAnalysisFailure(operationGeneration, "offline",
                        "Немає з’єднання з інтернетом. Фото збережено лише тимчасово — спробуйте ще раз.");
            } else if (exception instanceof IllegalStateException && !hasAccess()) {
                finishAnalysisFailure(operationGeneration, "error",
                        "Сесія доступу завершилася. Увійдіть через Telegram ще раз.");
            } else {
                finishAnalysisFailure(operationGeneration, "error",
                        serverFailureMessage(exception));
            }
        }
    }

    /**
     * Rejects a photo count outside MIN_ANALYSIS_PHOTOS to MAX_PHOTOS, then embeds each prepared
     * file as Base64 JPEG; each raw byte array is zeroed after encoding, though the Base64 text
     * stays in the JSON.
     */
    private JSONObject buildLocateRequest(String region, String requestId,
            List<PreparedPhoto> snapshot) throws Exception {
        if (snapshot.size() < PhotoLocationRules.MIN_ANALYSIS_PHOTOS || snapshot.size() > PhotoLocationRules.MAX_PHOTOS) {
            throw new IllegalArgumentException("Invalid photo count");
        }
        JSONArray encodedPhotos = new JSONArray();
        for (PreparedPhoto item : snapshot) {
            byte[] bytes = readPreparedFile(item.file);
            try {
                JSONObject photo = new JSONObject();
                photo.put("media_type", "image/jpeg");
                photo.put("image_base64", Base64.encodeToString(bytes, Base64.NO_WRAP));
                encodedPhotos.put(photo);
            } finally {
                Arrays.fill(bytes, (byte) 0);
            }
        }
        JSONObject request = new JSONObject();
        request.put("schema_version", 1);
        request.put("request_id", requestId);
        request.put("region_id", region);
        request.put("photos", encodedPhotos);
        return request;
    }

    /**
     * Rejects missing, empty or oversize files before reading, and readLimited enforces the same
     * cap while reading.
     */
    private static byte[] readPreparedFile(File file) throws IOException {
        if (file == null || !file.isFile() || file.length() <= 0
                || file.length() > PhotoLocationRules.MAX_JPEG_BYTES) {
            throw new IOException("Prepared photo unavailable");
        }
        try (InputStream input = new FileInputStream(file)) {
            return readLimited(input, PhotoLocationRules.MAX_JPEG_BYTES);
        }
    }

    /**
     * Accepts only a Bearer token of 24 to 4096 characters drawn from letters, digits, dot,
     * underscore, tilde and hyphen, with expires_in from 1 to 1800 seconds; a missing expires_in
     * defaults to -1 and is rejected.
     */
    private static String validatePhotoToken(JSONObject response) {
        String tokenType = response.optString("token_type", "");
        String token = response.optString("photo_token", "");
        if (!"Bearer".equalsIgnoreCase(tokenType)
                || token.length() < 24
                || token.length() > 4096
                || !token.matches("[A-Za-z0-9._~-]+")) {
            throw new IllegalArgumentException("Invalid photo session");
        }
        long expiresIn = response.optLong("expires_in", -1);
        if (expiresIn <= 0 || expiresIn > 30L * 60L) {
            throw new IllegalArgumentException("Invalid photo session expiry");
        }
        return token;
    }

    /**
     * Rejects any status other than candidates or insufficient and any photo_count that differs
     * from the number sent. A candidates response needs at least one non-empty query; the message
     * is bounded to 320 code points.
     */
    private static ServerResult validateServerResult(JSONObject response, int requestedPhotos) {
        String serverStatus = response.optString("status", "");
        if (!"candidates".equals(serverStatus) && !"insufficient".equals(serverStatus)) {
            throw new IllegalArgumentException("Invalid photo response status");
        }
        if (response.optInt("photo_count", -1) != requestedPhotos) {
            throw new IllegalArgumentException("Invalid photo response count");
        }
        List<String> queries = safeStringList(
                response.optJSONArray("queries"), MAX_QUERY_CODE_POINTS);
        List<String> evidence = safeStringList(
                response.optJSONArray("evidence"), MAX_EVIDENCE_CODE_POINTS);
        if ("candidates".equals(serverStatus) && queries.isEmpty()) {
            throw new IllegalArgumentException("Missing photo queries");
        }
        String responseMessage = PhotoLocationRules.boundedText(
                response.optString("message", ""), MAX_MESSAGE_CODE_POINTS);
        return new ServerResult(serverStatus, responseMessage, queries, evidence);
    }

    /**
     * A missing array gives an empty list; more than MAX_SERVER_ITEMS entries or any non-string
     * entry rejects the whole response, and entries empty after boundedText are skipped.
     */
    private static List<String> safeStringList(JSONArray array, int maxCodePoints) {
        List<String> result = new ArrayList<>();
        if (array == null) {
            return result;
        }
        if (array.length() > MAX_SERVER_ITEMS) {
            throw new IllegalArgumentException("Too many photo response items");
        }
        for (int index = 0; index < array.length(); index++) {
            Object raw = array.opt(index);
            if (!(raw instanceof String)) {
                throw new IllegalArgumentException("Invalid photo response item");
            }
            String value = PhotoLocationRules.boundedText(
                    (String) raw, maxCodePoints);
            if (!value.isEmpty()) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Ignored when stale; otherwise the running flag is released and the photos kept so the user
     * can retry.
     */
    private void finishAnalysisFailure(long operationGeneration, String errorStatus, String text) {
        synchronized (lock) {
            if (!isCurrentOperation(shutdown, operationGeneration, generation, true)) {
                return;
            }
            analysisRunning = false;
            status = errorStatus;
            message = text;
            candidate = null;
            ocrQueries = new ArrayList<>();
            publicState = buildStateLocked();
        }
        publishCurrentState();
    }

    /**
     * Walks the cause chain, so a socket error wrapped by another exception still counts as
     * offline.
     */
    private static boolean isOffline(Throwable exception) {
        Throwable current = exception;
        while (current != null) {
            if (current instanceof UnknownHostException
                    || current instanceof ConnectException
                    || current instanceof NoRouteToHostException
                    || current instanceof SocketException
                    || current instanceof SocketTimeoutException) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * 401 and 403 ask to sign in again, 413 or a payload_too_large code asks for other photos, 429
     * asks to wait; other server failures get a generic unavailable text and non-server exceptions
     * a generic retry text.
     */
    private static String serverFailureMessage(Throwable exception) {
        if (!(exception instanceof ServerFailure)) {
            return "Не вдалося проаналізувати фото. Спробуйте ще раз.";
        }
        ServerFailure failure = (ServerFailure) exception;
        if (failure.statusCode == 401 || failure.statusCode == 403) {
            return "Не вдалося підтвердити доступ до пошуку. Увійдіть ще раз.";
        }
        if (failure.statusCode == 413 || "payload_too_large".equals(failure.code)) {
            return "Фото завеликі для надсилання. Оберіть інші фото.";
        }
        if (failure.statusCode == 429) {
            return "Забагато запитів. Зачекайте трохи й повторіть пошук.";
        }
        return "Сервіс пошуку фото тимчасово недоступний. Спробуйте пізніше.";
    }

    /**
     * Throws IllegalStateException so the caller's catch handles cancellation like other failures.
     */
    private void ensureOperationCurrent(long operationGeneration) {
        if (!isOperationCurrent(operationGeneration)) {
            throw new IllegalStateException("Photo operation cancelled");
        }
    }

    /**
     * The cheap check runs first under the lock; hasAccess is then called outside it and the
     * generation rechecked, since it may have moved meanwhile.
     */
    private boolean isOperationCurrent(long operationGeneration) {
        synchronized (lock) {
            if (!isCurrentOperation(shutdown, operationGeneration, generation, true)) {
                return false;
            }
        }
        boolean hasAccess = hasAccess();
        synchronized (lock) {
            return isCurrentOperation(shutdown, operationGeneration, generation, hasAccess);
        }
    }

    /**
     * True only with the flag set and at least MIN_ANALYSIS_PHOTOS photos.
     */
    static boolean canAnalyzeSamePhotos(boolean textAnalysisAvailable, int photoCount) {
        return textAnalysisAvailable && photoCount >= PhotoLocationRules.MIN_ANALYSIS_PHOTOS;
    }

    /**
     * Clamps to 0..MAX_PHOTOS before export; for example -2 becomes 0.
     */
    static int boundedAnalyzedPhotoCount(int value) {
        return Math.max(0, Math.min(PhotoLocationRules.MAX_PHOTOS, value));
    }

    /**
     * Current only when not shut down, the generation is the latest and access is held; callers
     * pass true to ignore access.
     */
    static boolean isCurrentOperation(boolean shutdown, long operationGeneration,
            long currentGeneration, boolean hasAccess) {
        return !shutdown && operationGeneration == currentGeneration && hasAccess;
    }

    /**
     * Ignores shutdown and access, so processSelections can still release the busy flag when only
     * access was lost.
     */
    static boolean ownsProcessingGeneration(long operationGeneration, long currentGeneration) {
        return operationGeneration == currentGeneration;
    }

    static boolean shouldUseMetadataShortcut(boolean textAnalysisExplicitlyRequested,
            boolean hasCandidate, boolean haveConflict, boolean insideTacticalRegion) {
        return !textAnalysisExplicitlyRequested
                && hasCandidate
                && !haveConflict
                && insideTacticalRegion;
    }

    /**
     * Every call site runs outside lock, so the auth manager is never called while lock is held.
     */
    private boolean hasAccess() {
        return authManager != null
                && authManager.canUseNavigator();
    }

    /**
     * Submits under the lock so shutdown cannot set its flag between the check and execute;
     * rejection after shutdownNow also yields false.
     */
    private boolean queue(Runnable operation) {
        synchronized (lock) {
            if (shutdown) {
                return false;
            }
            try {
                executor.execute(operation);
                return true;
            } catch (RejectedExecutionException exception) {
                return false;
            }
        }
    }

    /**
     * Resets everything to idle with nextMessage and bumps generation so running tasks discard
     * their output. Under the lock it only detaches references; dismissing dialogs on the UI
     * thread, revoking the camera grant and deleting files happen afterwards.
     */
    private void clearInternal(boolean publish, String nextMessage) {
        final List<File> files;
        final Uri cameraUri;
        final AlertDialog dialog;
        final AlertDialog permissionDialog;
        synchronized (lock) {
            if (shutdown) {
                return;
            }
            generation += 1;
            files = photoFilesLocked();
            photos.clear();
            candidate = null;
            evidence = new ArrayList<>();
            ocrQueries = new ArrayList<>();
            metadataConflict = false;
            processingImages = false;
            analysisRunning = false;
            samePhotoTextAnalysisAvailable = false;
            analyzedPhotoCount = 0;
            pickerInFlight = false;
            cameraUri = pendingCameraUri;
            pendingCameraUri = null;
            dialog = pickerDialog;
            pickerDialog = null;
            permissionDialog = mediaLocationPermissionDialog;
            mediaLocationPermissionDialog = null;
            pendingMediaLocationSelections = new ArrayList<>();
            pendingMediaLocationGeneration = -1;
            mediaLocationPermissionRequestInFlight = false;
            mediaLocationPermissionRequestGeneration = -1;
            status = "idle";
            message = nextMessage;
            publicState = buildStateLocked();
        }
        if (dialog != null) {
            activity.runOnUiThread(dialog::dismiss);
        }
        if (permissionDialog != null) {
            activity.runOnUiThread(permissionDialog::dismiss);
        }
        if (cameraUri != null) {
            try {
                activity.revokeUriPermission(cameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (RuntimeException ignored) {
            }
        }
        for (File file : files) {
            deleteQuietly(file);
        }
        deleteQuietly(PhotoTempFileProvider.cameraFile(activity));
        cleanupStaleFiles();
        if (publish) {
            publishCurrentState();
        }
    }

    /**
     * Recomputes the GPS conflict for the current photos and replaces evidence with, at most, the
     * conflict note.
     */
    private void updateMetadataStateLocked() {
        PhotoLocationRules.MetadataResolution metadata = resolveMetadata(photos);
        metadataConflict = metadata.conflict;
        evidence = new ArrayList<>();
        if (metadataConflict) {
            evidence.add("GPS-координати у вибраних фото суттєво відрізняються.");
        }
    }

    /**
     * Photos without GPS are left out, so PhotoLocationRules.resolveMetadata sees only located
     * ones.
     */
    private static PhotoLocationRules.MetadataResolution resolveMetadata(
            List<PreparedPhoto> source) {
        List<PhotoLocationRules.GeoPoint> locations = new ArrayList<>();
        for (PreparedPhoto photo : source) {
            if (photo.location != null) {
                locations.add(photo.location);
            }
        }
        return PhotoLocationRules.resolveMetadata(locations);
    }

    /**
     * Below MIN_ANALYSIS_PHOTOS asks for more, below MAX_PHOTOS allows search or one more,
     * otherwise reports a full set.
     */
    private String collectionMessageLocked() {
        int count = photos.size();
        if (count < PhotoLocationRules.MIN_ANALYSIS_PHOTOS) {
            return "Додайте ще одне або два фото.";
        }
        if (count < PhotoLocationRules.MAX_PHOTOS) {
            return "Фото готові. Можна шукати або додати ще одне.";
        }
        return "Три фото готові до пошуку.";
    }

    /**
     * Any status change through here also drops the candidate and the queries.
     */
    private void setStateLocked(String nextStatus, String nextMessage) {
        status = nextStatus;
        message = nextMessage;
        candidate = null;
        ocrQueries = new ArrayList<>();
        publicState = buildStateLocked();
    }

    /**
     * Builds the exported state; generation and analyzedPhotoCount are clamped, each photo exposes
     * its index, thumbnail and GPS presence but not its file, and a JSONException yields an empty
     * object.
     */
    private JSONObject buildStateLocked() {
        JSONObject state = new JSONObject();
        try {
            state.put("schemaVersion", 1);
            state.put("status", status);
            state.put("message", message);
            state.put("operationGeneration", Math.max(0L, generation));
            state.put("analyzedPhotoCount",
                    boundedAnalyzedPhotoCount(analyzedPhotoCount));
            JSONArray photoArray = new JSONArray();
            for (int index = 0; index < photos.size(); index++) {
                PreparedPhoto photo = photos.get(index);
                JSONObject item = new JSONObject();
                item.put("index", index);
                item.put("thumbnailDataUrl", photo.thumbnailDataUrl);
                item.put("hasGps", photo.location != null);
                photoArray.put(item);
            }
            state.put("photos", photoArray);
            if (candidate == null) {
                state.put("candidate", JSONObject.NULL);
            } else {
                JSONObject point = new JSONObject();
                point.put("lat", candidate.latitude);
                point.put("lon", candidate.longitude);
                point.put("radiusM", candidate.radiusMeters);
                point.put("label", candidate.label);
                point.put("source", "photo_metadata");
                state.put("candidate", point);
            }
            state.put("evidence", new JSONArray(evidence));
            state.put("ocrQueries", new JSONArray(ocrQueries));
            state.put("metadataConflict", metadataConflict);
            state.put("canAnalyzeText",
                    canAnalyzeSamePhotos(samePhotoTextAnalysisAvailable, photos.size()));
        } catch (JSONException ignored) {
            return new JSONObject();
        }
        return state;
    }

    /**
     * Does nothing after shutdown.
     */
    private void publishError(String errorMessage) {
        synchronized (lock) {
            if (shutdown) {
                return;
            }
            analyzedPhotoCount = 0;
            setStateLocked("error", errorMessage);
        }
        publishCurrentState();
    }

    /**
     * The caller holds lock, so the listener runs inside it here; no shutdown check is made
     * because both callers return earlier on shutdown.
     */
    private void publishSnapshotLocked() {
        JSONObject copy;
        try {
            // A round trip through text gives the listener an independent copy.
            copy = new JSONObject(publicState.toString());
        } catch (JSONException exception) {
            copy = new JSONObject();
        }
        notifyListener(copy);
    }

    /**
     * Copies under lock and notifies outside it; nothing is sent after shutdown.
     */
    private void publishCurrentState() {
        JSONObject copy;
        synchronized (lock) {
            if (shutdown) {
                return;
            }
            try {
                copy = new JSONObject(publicState.toString());
            } catch (JSONException exception) {
                copy = new JSONObject();
            }
        }
        notifyListener(copy);
    }

    private void notifyListener(JSONObject snapshot) {
        if (listener != null) {
            listener.onState(snapshot);
        }
    }

    /**
     * Returns the provider-declared size, or -1 when there is no row, no size column, a null value
     * or a query error.
     */
    private static long declaredSize(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE},
                null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return -1;
            }
            int column = cursor.getColumnIndex(OpenableColumns.SIZE);
            return column < 0 || cursor.isNull(column) ? -1 : cursor.getLong(column);
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * Reads in 16 KiB chunks and fails as soon as the total would exceed maxBytes, summing in long
     * so it cannot overflow; zero-length reads are retried and an empty stream is an error.
     */
    private static byte[] readLimited(InputStream input, long maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(64 * 1024);
        byte[] chunk = new byte[16 * 1024];
        while (true) {
            int count = input.read(chunk);
            if (count < 0) {
                break;
            }
            if (count == 0) {
                continue;
            }
            if (output.size() + (long) count > maxBytes) {
                throw new IOException("Image is too large");
            }
            output.write(chunk, 0, count);
        }
        byte[] result = output.toByteArray();
        if (result.length == 0) {
            throw new IOException("Image is empty");
        }
        return result;
    }

    /**
     * The no-backup files directory is excluded from Android's automatic backups.
     */
    private File preparedDirectory() {
        return new File(activity.getNoBackupFilesDir(), "photo-location/selected");
    }

    private List<File> photoFilesLocked() {
        List<File> files = new ArrayList<>();
        for (PreparedPhoto photo : photos) {
            files.add(photo.file);
        }
        return files;
    }

    private void clearPhotoFilesLocked() {
        for (PreparedPhoto photo : photos) {
            deleteQuietly(photo.file);
        }
    }

    /**
     * Deletes every regular file in the prepared directory and in the camera file's directory;
     * subdirectories are left alone.
     */
    private void cleanupStaleFiles() {
        deleteFilesInside(preparedDirectory());
        File camera = PhotoTempFileProvider.cameraFile(activity);
        deleteQuietly(camera);
        File parent = camera.getParentFile();
        if (parent != null) {
            deleteFilesInside(parent);
        }
    }

    private static void deleteFilesInside(File directory) {
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                deleteQuietly(file);
            }
        }
    }

    /**
     * Only existing regular files are touched, and a failed or refused delete is ignored.
     */
    private static void deleteQuietly(File file) {
        if (file != null && file.exists() && file.isFile()) {
            try {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            } catch (SecurityException ignored) {
            }
        }
    }

    /**
     * file is deleted on removal, clear, shutdown or after a completed analysis.
     */
    private static final class PreparedPhoto {
        final File file;
        final String thumbnailDataUrl;
        final PhotoLocationRules.GeoPoint location;

        PreparedPhoto(File file, String thumbnailDataUrl, PhotoLocationRules.GeoPoint location) {
            this.file = file;
            this.thumbnailDataUrl = thumbnailDataUrl;
            this.location = location;
        }
    }

    /**
     * Only built from photo metadata in completeMetadataCandidate.
     */
    private static final class Candidate {
        final double latitude;
        final double longitude;
        final double radiusMeters;
        final String label;

        Candidate(double latitude, double longitude, double radiusMeters, String label) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radiusMeters = radiusMeters;
            this.label = label;
        }
    }

    private static final class ExifSnapshot {
        final int orientation;
        final PhotoLocationRules.GeoPoint location;

        ExifSnapshot(int orientation, PhotoLocationRules.GeoPoint location) {
            this.orientation = orientation;
            this.location = location;
        }
    }

    /**
     * bitmap is the possibly shrunk image that produced bytes.
     */
    private static final class EncodedImage {
        final Bitmap bitmap;
        final byte[] bytes;

        EncodedImage(Bitmap bitmap, byte[] bytes) {
            this.bitmap = bitmap;
            this.bytes = bytes;
        }
    }

    private static final class ServerResult {
        final String serverStatus;
        final String message;
        final List<String> queries;
        final List<String> evidence;

        ServerResult(String serverStatus, String message,
                List<String> queries, List<String> evidence) {
            this.serverStatus = serverStatus;
            this.message = message;
            this.queries = queries;
            this.evidence = evidence;
        }
    }

    /**
     * Carries no message; it only signals that a photo was refused.
     */
    private static final class ImageRejectedException extends Exception {
    }

    /**
     * code falls back to server_error when the response gave none.
     */
    private static final class ServerFailure extends Exception {
        final int statusCode;
        final String code;

        ServerFailure(int statusCode, String code) {
            this.statusCode = statusCode;
            this.code = code == null ? "server_error" : code;
        }
    }
}
