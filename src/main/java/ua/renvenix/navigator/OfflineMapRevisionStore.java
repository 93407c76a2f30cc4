/*
 * Keeps, for each region directory under a root, which verified revision is active, which is the
 * previous fallback, which awaits activation and which a trip pins, as small reference files
 * naming a revision. A new revision goes from createStaging into a private ".install-" directory,
 * then through publishVerifiedStaging into its revision directory and a pending reference, then
 * through activatePendingInternal into the active reference. Reads of state go through
 * recoverInternal, which resolves each reference against the region catalog and the validator and
 * repairs missing or redundant references. Methods that read or change references lock the store
 * instance, and liveStagingPaths records staging leases that startup cleanup must spare.
 */
package ua.renvenix.navigator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Crash-recoverable regional pack-revision slots.
 * References carry the region and revision; staging directories are private to this store.
 */
final class OfflineMapRevisionStore {
    /**
     * Called with one of the FAULT_ names at fixed points in publishing, activation, recovery and
     * cleanup. An IOException thrown here aborts the operation at that point, leaving on disk
     * whatever earlier steps wrote.
     */
    interface FaultInjector { void hit(String point) throws IOException; }

    static final FaultInjector NO_FAULTS = point -> { };

    static final String FAULT_BEFORE_STAGING_PROMOTE = "before-staging-promote";
    static final String FAULT_AFTER_STAGING_PROMOTE = "after-staging-promote";
    static final String FAULT_BEFORE_ACTIVE_COMMIT = "before-active-commit";
    static final String FAULT_AFTER_ACTIVE_COMMIT = "after-active-commit";
    static final String FAULT_BEFORE_RECOVERY_ACTIVE_COMMIT = "before-recovery-active-commit";
    static final String FAULT_BEFORE_CLEANUP = "before-cleanup";

    /**
     * Must throw when the directory does not hold a usable copy of the revision. isValid turns any
     * exception into false, while publishing, activation and pinning let it propagate.
     */
    interface Validator {
        void validate(Revision revision, File directory) throws Exception;
    }

    /**
     * Trusted descriptors for one region, keyed by revision ID in insertion order: the target
     * first, then the trusted list newest first. That order decides the recovery fallback and
     * which spare revision cleanup keeps.
     */
    static final class RegionCatalog {
        final Revision target;
        final Map<String, Revision> trustedByRevision;

        RegionCatalog(Revision target, List<Revision> trustedNewestFirst) {
            if (target == null) throw new IllegalArgumentException("Missing target revision");
            LinkedHashMap<String, Revision> map = new LinkedHashMap<>();
            // The target goes in first, so a trusted entry with the target's ID must match it
            // field for field or the constructor throws.
            map.put(target.revision, target);
            if (trustedNewestFirst != null) {
                for (Revision revision : trustedNewestFirst) {
                    if (revision == null || !target.regionId.equals(revision.regionId))
                        throw new IllegalArgumentException("Cross-region trusted revision");
                    Revision existing = map.get(revision.revision);
                    // A repeat with an identical descriptor is skipped; the same ID with any
                    // differing field is rejected.
                    if (existing != null && !sameDescriptor(existing, revision))
                        throw new IllegalArgumentException("Conflicting trusted revision descriptor");
                    if (existing == null) map.put(revision.revision, revision);
                }
            }
            this.target = target;
            trustedByRevision = Collections.unmodifiableMap(map);
        }

        Revision trusted(String revision) { return trustedByRevision.get(revision); }
    }

    /**
     * Resolved view of the four references after recovery. A null field means that reference is
     * absent, malformed, untrusted or failed validation.
     */
    static final class Snapshot {
        final Revision active;
        final Revision previous;
        final Revision pending;
        final Revision trip;
        /**
         * False when recovery chose a fallback active revision but could not write the active
         * reference, so the next recovery repeats the fallback.
         */
        final boolean activeReferenceDurable;

        Snapshot(Revision active, Revision previous, Revision pending, Revision trip,
                 boolean activeReferenceDurable) {
            this.active = active;
            this.previous = previous;
            this.pending = pending;
            this.trip = trip;
            this.activeReferenceDurable = activeReferenceDurable;
        }

        /**
         * A pinned trip overrides the active revision for what is served.
         */
        Revision serving() { return trip != null ? trip : active; }
        boolean updateAvailable(RegionCatalog catalog) {
            // With no active revision this reports false, even though a target exists.
            return active != null && !catalog.target.revision.equals(active.revision);
        }
        boolean activationPending() {
            // A pending revision equal to the active one counts as already activated.
            return pending != null && (active == null || !pending.revision.equals(active.revision));
        }
    }

    /**
     * Immutable descriptor of one pack revision. The bounds array is copied, so later changes to
     * the caller's array do not reach it.
     */
    static final class Revision {
        final String regionId, displayName, revision;
        final String binaryFileName, binarySha256, metadataFileName, metadataSha256;
        final long binaryBytes, metadataBytes, totalBytes;
        final long[] bounds;
        final int formatVersion, packVersion;

        Revision(String regionId, String displayName, String revision,
                 String binaryFileName, long binaryBytes, String binarySha256,
                 String metadataFileName, long metadataBytes, String metadataSha256,
                 long[] bounds, int formatVersion, int packVersion) {
            this.regionId = regionId;
            this.displayName = displayName;
            this.revision = revision;
            this.binaryFileName = binaryFileName;
            this.binaryBytes = binaryBytes;
            this.binarySha256 = binarySha256;
            this.metadataFileName = metadataFileName;
            this.metadataBytes = metadataBytes;
            this.metadataSha256 = metadataSha256;
            this.bounds = Arrays.copyOf(bounds, bounds.length);
            this.formatVersion = formatVersion;
            this.packVersion = packVersion;
            // Derived sum, which sameDescriptor does not compare because it follows from the two
            // sizes.
            this.totalBytes = binaryBytes + metadataBytes;
        }

        String identity() { return regionId + ":" + revision; }
    }

    /**
     * First line of every reference file; readReference rejects files without it.
     */
    private static final String REF_MAGIC = "RENVENIX-MAP-REF-1";
    private static final String ACTIVE_REF = ".active.ref";
    private static final String PREVIOUS_REF = ".previous.ref";
    private static final String PENDING_REF = ".pending.ref";
    private static final String TRIP_REF = ".trip.ref";
    /**
     * Size cap for a reference file; anything larger is treated as absent.
     */
    private static final int MAX_REF_BYTES = 512;
    private final File root;
    private final Map<String, RegionCatalog> catalogs;
    private final Validator validator;
    private final FaultInjector faults;
    /**
     * Canonical paths of staging directories handed out by createStaging in this process and not
     * yet released. Startup cleanup leaves these in place.
     */
    private final Set<String> liveStagingPaths = new LinkedHashSet<>();

    OfflineMapRevisionStore(File root, Map<String, RegionCatalog> catalogs,
                            Validator validator, FaultInjector faults) {
        this.root = root;
        this.catalogs = Collections.unmodifiableMap(new LinkedHashMap<>(catalogs));
        this.validator = validator;
        // Substituting NO_FAULTS lets every faults.hit call skip a null check.
        this.faults = faults == null ? NO_FAULTS : faults;
    }

    OfflineMapRevisionStore(File root, Map<String, RegionCatalog> catalogs, Validator validator) {
        this(root, catalogs, validator, NO_FAULTS);
    }

    synchronized Snapshot recover(String regionId) throws IOException {
        return recoverInternal(regionId, false);
    }

    /**
     * Like recover, but first clears leftover staging, discarded directories and temporary
     * reference files from the region directory.
     */
    synchronized Snapshot recoverAtStartup(String regionId) throws IOException {
        return recoverInternal(regionId, true);
    }

    private Snapshot recoverInternal(String regionId, boolean startupReconciliation) throws IOException {
        RegionCatalog catalog = catalog(regionId);
        File dir = regionDirectory(catalog.target.regionId);
        ensureDirectory(root);
        ensureDirectory(dir);
        if (startupReconciliation) cleanupInterruptedStaging(dir);

        // Caches one validator result per revision ID for this recovery, so a revision named by
        // several references is validated once.
        Map<String, Boolean> validity = new LinkedHashMap<>();
        Revision active = resolveReference(dir, ACTIVE_REF, catalog, validity);
        Revision previous = resolveReference(dir, PREVIOUS_REF, catalog, validity);
        Revision pending = resolveReference(dir, PENDING_REF, catalog, validity);
        Revision trip = resolveReference(dir, TRIP_REF, catalog, validity);

        boolean activeDurable = true;
        boolean activeWasPresent = active != null;
        // Fallback when the active reference is missing or invalid: trip first, then previous,
        // then, only with no pending, the first catalog revision that validates. Example: no
        // active, valid previous B, no trip gives active B, which is written back.
        if (active == null) {
            active = trip != null ? trip : previous;
            // A pending revision alone is never promoted here; it waits for activation.
            if (active == null && pending == null) active = firstVerifiedRevision(catalog, validity);
            if (active != null) {
                try {
                    writeReference(dir, ACTIVE_REF, active,
                            FAULT_BEFORE_RECOVERY_ACTIVE_COMMIT, null);
                } catch (IOException e) {
                    // The fallback is still returned as active, but the snapshot marks it
                    // non-durable.
                    activeDurable = false;
                }
            } else {
                active = null;
                activeDurable = activeWasPresent;
            }
        }
        // A previous equal to active is what an activation interrupted after writing previous but
        // before committing active leaves. It is removed best-effort.
        if (previous != null && active != null && previous.revision.equals(active.revision)) {
            deleteReferenceBestEffort(dir, PREVIOUS_REF);
            previous = null;
        }
        // Pending equal to active means activation committed but the pending delete did not run.
        // The snapshot shows no pending even if this delete fails.
        if (pending != null && active != null && pending.revision.equals(active.revision)) {
            deleteReferenceBestEffort(dir, PENDING_REF);
            pending = null;
        }
        return new Snapshot(active, previous, pending, trip, activeDurable);
    }

    synchronized File createStaging(Revision target) throws IOException {
        requireTrusted(catalog(target.regionId), target);
        File dir = regionDirectory(target.regionId);
        ensureDirectory(root);
        ensureDirectory(dir);
        // The random suffix keeps stagings of the same revision apart, and the ".install-" prefix
        // is what the ownership checks and startup cleanup look for.
        File staging = new File(dir, ".install-" + target.revision + "-" + UUID.randomUUID());
        ensureDirectory(staging);
        // The lease is recorded under the store lock, so a startup recovery cannot delete this
        // directory before publishing.
        liveStagingPaths.add(staging.getCanonicalPath());
        return staging;
    }

    /**
     * Requires a staging directory created by this store. Promotes it to the revision
     * directory, records it as pending and then tries to activate it.
     */
    synchronized Snapshot publishVerifiedStaging(Revision target, File verifiedStaging,
                                                 boolean keepPreviousRevision) throws Exception {
        RegionCatalog catalog = catalog(target.regionId);
        requireTrusted(catalog, target);
        requireOwnedStaging(target, verifiedStaging);
        try {
            // Staging is validated before any disk change, and again once it sits at its final
            // path.
            validator.validate(target, verifiedStaging);
            Snapshot current = recoverInternal(target.regionId, false);
            File finalDirectory = revisionDirectory(target);

            faults.hit(FAULT_BEFORE_STAGING_PROMOTE);
            // An existing valid revision directory is kept and the staging copy deleted. An
            // invalid one is replaced only when no reference names it.
            if (finalDirectory.exists()) {
                if (isValid(target, finalDirectory)) {
                    deleteRecursively(verifiedStaging);
                } else if (referencedRevisions(current).contains(target.revision)) {
                    throw new IOException("Cannot replace referenced map revision");
                } else {
                    // The invalid directory is first moved aside under ".invalid-" to free the
                    // revision path for the non-replacing move. If deleting it fails, startup
                    // cleanup removes it later.
                    File discarded = new File(finalDirectory.getParentFile(),
                            ".invalid-" + target.revision + "-" + UUID.randomUUID());
                    moveAtomically(finalDirectory, discarded, false);
                    moveAtomically(verifiedStaging, finalDirectory, false);
                    deleteRecursively(discarded);
                }
            } else {
                moveAtomically(verifiedStaging, finalDirectory, false);
            }
            faults.hit(FAULT_AFTER_STAGING_PROMOTE);
            validator.validate(target, finalDirectory);
            // Pending is written only after the final directory validates. A crash before this
            // leaves a revision directory that no reference names.
            writeReference(regionDirectory(target.regionId), PENDING_REF, target, null, null);
            // Activation goes ahead only when keepPreviousRevision is true and no trip is pinned.
            // Otherwise the pending reference waits for activatePending or releaseTrip.
            return activatePendingInternal(target.regionId, keepPreviousRevision, false);
        } finally {
            // The lease is dropped on success or failure, so a staging left behind by a failure
            // becomes eligible for startup cleanup.
            releaseStagingLease(verifiedStaging);
        }
    }

    synchronized boolean discardStaging(File verifiedStaging) {
        // Accepts any ".install-" directory directly under a catalog region, whether or not it is
        // still leased. Otherwise it returns the deletion result.
        if (!isOwnedStaging(verifiedStaging)) return false;
        releaseStagingLease(verifiedStaging);
        return deleteRecursively(verifiedStaging);
    }

    /**
     * Finalizes the pending reference previously committed by {@link #publishVerifiedStaging}.
     */
    synchronized Snapshot activatePending(String regionId, boolean keepPreviousRevision) throws Exception {
        return activatePendingInternal(regionId, keepPreviousRevision, false);
    }

    private Snapshot activatePendingInternal(String regionId, boolean keepPreviousRevision,
                                             boolean startupReconciliation) throws Exception {
        RegionCatalog catalog = catalog(regionId);
        Snapshot current = recoverInternal(catalog.target.regionId, startupReconciliation);
        Revision target = current.pending;
        if (target == null) return current;
        if (current.active != null && current.active.revision.equals(target.revision)) {
            deleteReference(regionDirectory(catalog.target.regionId), PENDING_REF);
            return recoverInternal(catalog.target.regionId, startupReconciliation);
        }
        // While a trip is pinned, the pending revision is not activated.
        if (!keepPreviousRevision || current.trip != null) return current;

        // Commit order is previous reference, then active with fault points around its move, then
        // pending removal. A stop between any two steps is repaired by the next recovery, which
        // drops a previous or pending equal to active.
        File dir = regionDirectory(catalog.target.regionId);
        validator.validate(target, revisionDirectory(target));
        Revision previous = current.active;
        if (previous != null) writeReference(dir, PREVIOUS_REF, previous, null, null);
        writeReference(dir, ACTIVE_REF, target, FAULT_BEFORE_ACTIVE_COMMIT, FAULT_AFTER_ACTIVE_COMMIT);
        try {
            validator.validate(target, revisionDirectory(target));
        } catch (Exception e) {
            // If the committed revision fails validation, active points back at the old revision
            // and the error propagates. The pending reference stays, and the now redundant
            // previous reference is dropped by the next recovery.
            if (previous != null) writeReference(dir, ACTIVE_REF, previous, null, null);
            throw e;
        }
        deleteReference(dir, PENDING_REF);
        return recoverInternal(catalog.target.regionId, startupReconciliation);
    }

    /**
     * The caller pins only the revision currently served. A pin is always
     * revalidated immediately before it becomes a durable reference.
     */
    synchronized Snapshot pinTrip(String regionId, String expectedServingRevision) throws Exception {
        RegionCatalog catalog = catalog(regionId);
        Snapshot current = recover(catalog.target.regionId);
        Revision serving = current.serving();
        // The caller's loaded revision must equal what is served now, the trip if pinned, else
        // active. A mismatch, or nothing served, throws before anything is written.
        if (serving == null || !serving.revision.equals(expectedServingRevision))
            throw new IOException("Loaded map revision is not the serving revision");
        validator.validate(serving, revisionDirectory(serving));
        // An existing trip reference is replaced by this write.
        writeReference(regionDirectory(catalog.target.regionId), TRIP_REF, serving, null, null);
        return recover(catalog.target.regionId);
    }

    synchronized Snapshot releaseTrip(String regionId, boolean keepPreviousRevision) throws Exception {
        RegionCatalog catalog = catalog(regionId);
        // The trip goes first so activatePending no longer sees a pin and can apply a pending
        // revision deferred during the trip. A missing trip file is not an error.
        deleteReference(regionDirectory(catalog.target.regionId), TRIP_REF);
        return activatePending(catalog.target.regionId, keepPreviousRevision);
    }

    synchronized Snapshot clearStaleTrip(String regionId, boolean keepPreviousRevision) throws Exception {
        return releaseTrip(regionId, keepPreviousRevision);
    }

    /**
     * Drops a failed trusted revision from the pending reference and rolls the active
     * reference back to the previous one, unless the failed revision is pinned by a trip.
     */
    synchronized Snapshot markLoadFailure(String regionId, String failedRevision) throws Exception {
        RegionCatalog catalog = catalog(regionId);
        Revision failed = catalog.trusted(failedRevision);
        // A revision ID outside the catalog changes nothing; the call only recovers.
        if (failed == null) return recover(catalog.target.regionId);
        Snapshot current = recover(catalog.target.regionId);
        File dir = regionDirectory(catalog.target.regionId);
        if (current.pending != null && failed.revision.equals(current.pending.revision))
            deleteReference(dir, PENDING_REF);
        if (current.active != null && failed.revision.equals(current.active.revision)) {
            if (current.trip != null && failed.revision.equals(current.trip.revision)) return current;
            // With no previous revision the failed one stays active. Example: active B, previous
            // A, no trip gives active A with the previous reference removed.
            if (current.previous != null) {
                writeReference(dir, ACTIVE_REF, current.previous, null, null);
                deleteReference(dir, PREVIOUS_REF);
            }
        }
        return recover(catalog.target.regionId);
    }

    synchronized void cleanupUnreferenced(String regionId, Set<String> extraReferences) throws Exception {
        RegionCatalog catalog = catalog(regionId);
        Snapshot current = recover(catalog.target.regionId);
        Set<String> referenced = referencedRevisions(current);
        // referencedRevisions returns a fresh mutable set, so caller-supplied IDs can be added
        // without affecting anything else.
        if (extraReferences != null) referenced.addAll(extraReferences);
        // Besides referenced revisions, the first unreferenced trusted revision in catalog order
        // whose directory validates is kept as a spare. Example: order T, B, A with only T
        // referenced keeps B if valid, else A.
        for (Revision revision : catalog.trustedByRevision.values()) {
            if (!referenced.contains(revision.revision)
                    && isValid(revision, revisionDirectory(revision))) {
                referenced.add(revision.revision);
                break;
            }
        }
        faults.hit(FAULT_BEFORE_CLEANUP);
        File dir = regionDirectory(catalog.target.regionId);
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            // Plain files and dot-prefixed entries (staging, discarded directories, references)
            // are skipped. Directories whose name is not a trusted revision ID are never deleted.
            if (!child.isDirectory() || child.getName().startsWith(".")) continue;
            Revision trusted = catalog.trusted(child.getName());
            if (trusted != null && !referenced.contains(trusted.revision)) deleteRecursively(child);
        }
    }

    synchronized boolean deleteRegion(String regionId) throws IOException {
        RegionCatalog catalog = catalog(regionId);
        Snapshot current = recover(catalog.target.regionId);
        // A pinned trip blocks deletion. Otherwise the whole region directory, references
        // included, is removed and the recursive delete's result returned.
        if (current.trip != null) return false;
        return deleteRecursively(regionDirectory(catalog.target.regionId));
    }

    File revisionDirectory(Revision revision) { return new File(regionDirectory(revision.regionId), revision.revision); }
    File regionDirectory(String regionId) { return new File(root, regionId); }

    RegionCatalog catalog(String regionId) throws IOException {
        // Region IDs are trimmed, and null looks up the empty ID. An ID with no catalog throws
        // IOException.
        String id = regionId == null ? "" : regionId.trim();
        RegionCatalog catalog = catalogs.get(id);
        if (catalog == null) throw new IOException("Unknown offline map region");
        return catalog;
    }

    /**
     * Tries the target first, then the remaining trusted revisions in catalog order, returning the
     * first that validates, or null.
     */
    private Revision firstVerifiedRevision(RegionCatalog catalog, Map<String, Boolean> validity) {
        List<Revision> ordered = new ArrayList<>();
        ordered.add(catalog.target);
        for (Revision revision : catalog.trustedByRevision.values()) {
            if (!revision.revision.equals(catalog.target.revision)) ordered.add(revision);
        }
        for (Revision revision : ordered) if (validCached(revision, validity)) return revision;
        return null;
    }

    /**
     * Absent, malformed, untrusted and invalid references all resolve to null, so recovery treats
     * them alike.
     */
    private Revision resolveReference(File dir, String fileName, RegionCatalog catalog,
                                      Map<String, Boolean> validity) {
        String revisionId = readReference(new File(dir, fileName), catalog.target.regionId);
        if (revisionId == null) return null;
        Revision revision = catalog.trusted(revisionId);
        return revision != null && validCached(revision, validity) ? revision : null;
    }

    private boolean validCached(Revision revision, Map<String, Boolean> validity) {
        Boolean cached = validity.get(revision.revision);
        if (cached != null) return cached;
        boolean valid = isValid(revision, revisionDirectory(revision));
        validity.put(revision.revision, valid);
        return valid;
    }

    private boolean isValid(Revision revision, File directory) {
        try {
            validator.validate(revision, directory);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Set<String> referencedRevisions(Snapshot snapshot) {
        LinkedHashSet<String> references = new LinkedHashSet<>();
        if (snapshot.active != null) references.add(snapshot.active.revision);
        if (snapshot.previous != null) references.add(snapshot.previous.revision);
        if (snapshot.pending != null) references.add(snapshot.pending.revision);
        if (snapshot.trip != null) references.add(snapshot.trip.revision);
        return references;
    }

    /**
     * Matches the full descriptor, so a trusted ID with a different hash, size or bounds is
     * rejected.
     */
    private void requireTrusted(RegionCatalog catalog, Revision revision) throws IOException {
        Revision trusted = catalog.trusted(revision.revision);
        if (trusted == null || !sameDescriptor(trusted, revision))
            throw new IOException("Untrusted offline map revision");
    }

    private static boolean sameDescriptor(Revision a, Revision b) {
        // identity covers region and revision ID.
        return a != null && b != null && a.identity().equals(b.identity())
                && a.displayName.equals(b.displayName)
                && a.binaryFileName.equals(b.binaryFileName)
                && a.binaryBytes == b.binaryBytes
                && a.binarySha256.equals(b.binarySha256)
                && a.metadataFileName.equals(b.metadataFileName)
                && a.metadataBytes == b.metadataBytes
                && a.metadataSha256.equals(b.metadataSha256)
                && Arrays.equals(a.bounds, b.bounds)
                && a.formatVersion == b.formatVersion
                && a.packVersion == b.packVersion;
    }

    /**
     * Compares canonical paths, so relative or linked paths resolve before the parent check. The
     * lease set is not consulted here.
     */
    private void requireOwnedStaging(Revision target, File staging) throws IOException {
        File dir = regionDirectory(target.regionId).getCanonicalFile();
        File parent = staging == null ? null : staging.getCanonicalFile().getParentFile();
        if (staging == null || parent == null || !dir.equals(parent)
                || !staging.getName().startsWith(".install-")) {
            throw new IOException("Invalid staging directory");
        }
    }

    private boolean isOwnedStaging(File staging) {
        if (staging == null || !staging.getName().startsWith(".install-")) return false;
        try {
            File parent = staging.getCanonicalFile().getParentFile();
            if (parent == null) return false;
            for (String regionId : catalogs.keySet()) {
                if (regionDirectory(regionId).getCanonicalFile().equals(parent)) return true;
            }
        } catch (IOException ignored) { return false; }
        return false;
    }

    // Writes a synced temp file, then moves it over the reference atomically.
    private void writeReference(File dir, String fileName, Revision revision,
                                String beforeFault, String afterFault) throws IOException {
        // Trust is rechecked on every write, so only catalog descriptors ever become references.
        requireTrusted(catalog(revision.regionId), revision);
        ensureDirectory(dir);
        File temp = new File(dir, fileName + ".tmp-" + UUID.randomUUID());
        // Three newline-terminated lines, magic, region ID and revision ID, exactly the layout
        // readReference accepts.
        byte[] data = (REF_MAGIC + '\n' + revision.regionId + '\n'
                + revision.revision + '\n').getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream output = new FileOutputStream(temp, false)) {
            output.write(data);
            output.flush();
            // The temp file's data is synced before the move, so the reference name is only ever
            // bound to fully written content.
            output.getFD().sync();
        }
        // A failure before the move leaves only the temp file, whose ".ref.tmp-" name startup
        // cleanup matches.
        if (beforeFault != null) faults.hit(beforeFault);
        moveAtomically(temp, new File(dir, fileName), true);
        if (afterFault != null) faults.hit(afterFault);
    }

    private static String readReference(File file, String regionId) {
        // Missing, empty or oversized files count as absent.
        if (!file.isFile() || file.length() <= 0 || file.length() > MAX_REF_BYTES) return null;
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];
            int read;
            while ((read = input.read(chunk)) >= 0) {
                if (read == 0) continue;
                buffer.write(chunk, 0, read);
                // Rechecks the size while reading, in case the file grew after the length check.
                if (buffer.size() > MAX_REF_BYTES) return null;
            }
            // The -1 limit keeps the trailing empty string, so a well-formed file yields four
            // parts with the last empty. A missing final newline or an extra line fails.
            String[] parts = new String(buffer.toByteArray(), StandardCharsets.UTF_8).split("\\n", -1);
            // The file's region must equal the requested region, and the revision ID must be
            // "pack-v2-" followed by 32 lowercase hex digits.
            if (parts.length != 4 || !REF_MAGIC.equals(parts[0]) || !regionId.equals(parts[1])
                    || !parts[2].matches("pack-v2-[0-9a-f]{32}") || !parts[3].isEmpty()) return null;
            return parts[2];
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void deleteReference(File dir, String fileName) throws IOException {
        File file = new File(dir, fileName);
        // An absent file counts as cleared; an existing file that cannot be deleted throws.
        if (file.exists() && !file.delete()) throw new IOException("Cannot clear map reference " + fileName);
    }

    private static void deleteReferenceBestEffort(File dir, String fileName) {
        try {
            deleteReference(dir, fileName);
        } catch (IOException ignored) {
        }
    }

    /**
     * ATOMIC_MOVE is required. Where the file system cannot do it, no copy fallback is tried and
     * an IOException is thrown.
     */
    private static void moveAtomically(File source, File destination, boolean replace) throws IOException {
        try {
            if (replace) {
                Files.move(source.toPath(), destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.move(source.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE);
            }
        } catch (AtomicMoveNotSupportedException e) {
            throw new IOException("Atomic map state move is unavailable", e);
        }
    }

    private static void ensureDirectory(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create map storage directory");
    }

    /**
     * Removes staging directories with no lease in this process, discarded ".invalid-" directories
     * and temporary reference files. Revision directories and the references themselves stay.
     */
    private void cleanupInterruptedStaging(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            String name = child.getName();
            if (name.startsWith(".install-")) {
                if (!isLiveStaging(child)) deleteRecursively(child);
            } else if (name.startsWith(".invalid-")
                    || name.matches("\\.(active|previous|pending|trip)\\.ref\\.tmp-.+")) {
                deleteRecursively(child);
            }
        }
    }

    private boolean isLiveStaging(File file) {
        try {
            return liveStagingPaths.contains(file.getCanonicalPath());
        } catch (IOException ignored) {
            // A path that cannot be canonicalized is treated as live, so it is kept.
            return true;
        }
    }

    private void releaseStagingLease(File staging) {
        if (staging == null) return;
        try {
            liveStagingPaths.remove(staging.getCanonicalPath());
        } catch (IOException ignored) {
        }
    }

    /**
     * Depth first, stopping with false at the first entry that cannot be removed. A path that is
     * already gone, or vanishes meanwhile, counts as deleted.
     */
    static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) return true;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) if (!deleteRecursively(child)) return false;
        return file.delete() || !file.exists();
    }
}
