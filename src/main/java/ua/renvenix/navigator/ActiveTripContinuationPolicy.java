/*
 * Decides how far an in-progress trip may continue after access problems, and whether live-only
 * actions are allowed for it. A Record holds one trip's identity, binding values and current Mode.
 * afterAccessEvent maps an event to the next Mode. The may/matches predicates gate finishing live,
 * rerouting, committing location corrections and starting a trip. Most string checks go through
 * constantEquals, which rejects nulls, while isLiveScope uses Objects.equals.
 */
package ua.renvenix.navigator;

import java.util.Objects;

final class ActiveTripContinuationPolicy {
    private ActiveTripContinuationPolicy() {}

    /**
     * These are the values afterAccessEvent chooses between; only LIVE passes mayFinishLive,
     * isLiveScope, mayRerouteToSameDestination and mayCommitLocationCorrection.
     */
    enum Mode {
        NONE,
        LIVE,
        STATIC_ONLY
    }

    enum AccessEvent {
        ORDINARY_SIGNED_EXPIRY,
        TRANSPORT_FAILURE,
        SECURITY_DENIAL,
        UNKNOWN_DENIAL,
        CLOCK_ROLLBACK,
        EXPLICIT_LOGOUT
    }

    /**
     * An immutable snapshot of one trip, which the predicates below compare against values the
     * caller supplies.
     */
    static final class Record {
        final String tripId;
        final long generation;
        final String packageName;
        final String deviceKeyHash;
        final String installProof;
        final String regionId;
        final String mapRevision;
        final String destinationHash;
        final Mode mode;

        Record(
                String tripId,
                long generation,
                String packageName,
                String deviceKeyHash,
                String installProof,
                String regionId,
                String mapRevision,
                String destinationHash,
                Mode mode
        ) {
            this.tripId = tripId;
            this.generation = generation;
            this.packageName = packageName;
            this.deviceKeyHash = deviceKeyHash;
            this.installProof = installProof;
            this.regionId = regionId;
            this.mapRevision = mapRevision;
            this.destinationHash = destinationHash;
            // A null mode becomes NONE, so the predicates never see a null mode.
            this.mode = mode == null ? Mode.NONE : mode;
        }
    }

    static Mode afterAccessEvent(Record record, AccessEvent event) {
        // A missing record or event ends continuation entirely.
        if (record == null || event == null) return Mode.NONE;
        switch (event) {
            // Expiry or transport loss keep a LIVE trip live, and any other mode, NONE included,
            // becomes STATIC_ONLY; for example, a NONE record after TRANSPORT_FAILURE yields
            // STATIC_ONLY.
            case ORDINARY_SIGNED_EXPIRY:
            case TRANSPORT_FAILURE:
                return record.mode == Mode.LIVE ? Mode.LIVE : Mode.STATIC_ONLY;
            // Denials and clock rollback downgrade to STATIC_ONLY even when the record is LIVE.
            case SECURITY_DENIAL:
            case UNKNOWN_DENIAL:
            case CLOCK_ROLLBACK:
                return Mode.STATIC_ONLY;
            // Logout, and any value without its own case, drops to NONE.
            case EXPLICIT_LOGOUT:
            default:
                return Mode.NONE;
        }
    }

    static boolean mayFinishLive(Record record) {
        return record != null && record.mode == Mode.LIVE;
    }

    /**
     * This uses Objects.equals, so a null record tripId matches a null argument here, unlike the
     * constantEquals checks elsewhere.
     */
    static boolean isLiveScope(Record record, String tripId, long generation) {
        return record != null
                && record.mode == Mode.LIVE
                && Objects.equals(record.tripId, tripId)
                && record.generation == generation;
    }

    static boolean matchesReceipt(
            Record record,
            String tripId,
            long generation,
            String destinationHash,
            String packageName,
            String deviceKeyHash,
            String installProof
    ) {
        // The generation must be positive and equal, so a record with generation 0 never matches.
        // Each string must be non-null on both sides and equal.
        return record != null
                && record.generation > 0L
                && record.generation == generation
                && constantEquals(record.tripId, tripId)
                && constantEquals(record.destinationHash, destinationHash)
                && constantEquals(record.packageName, packageName)
                && constantEquals(record.deviceKeyHash, deviceKeyHash)
                && constantEquals(record.installProof, installProof);
    }

    static boolean matchesBoundContinuation(
            Record record,
            String destinationHash,
            String packageName,
            String deviceKeyHash,
            String installProof
    ) {
        // The record's own tripId and generation are passed in, so what is really checked is a
        // positive generation, a non-null tripId and the four binding values.
        return record != null
                && matchesReceipt(
                        record,
                        record.tripId,
                        record.generation,
                        destinationHash,
                        packageName,
                        deviceKeyHash,
                        installProof
                );
    }

    static boolean mayRerouteToSameDestination(Record record, String destinationHash, boolean rerouteRequested) {
        // This needs a LIVE record, an explicit request and the same destination hash.
        return mayFinishLive(record)
                && rerouteRequested
                && constantEquals(record.destinationHash, destinationHash);
    }

    static boolean mayCommitLocationCorrection(
            Record record,
            String tripId,
            long generation,
            String receiptDestinationHash,
            String regionId,
            String mapRevision,
            String destinationHash,
            String packageName,
            String deviceKeyHash,
            String installProof,
            String secondRegionId,
            String correctionSource
    ) {
        // The destination is checked twice against record.destinationHash: once as
        // receiptDestinationHash through matchesReceipt, and once directly as destinationHash.
        // Both regionId and secondRegionId must also equal record.regionId.
        return mayFinishLive(record)
                && isAllowedCorrectionSource(correctionSource)
                && matchesReceipt(
                        record,
                        tripId,
                        generation,
                        receiptDestinationHash,
                        packageName,
                        deviceKeyHash,
                        installProof
                )
                && constantEquals(record.regionId, regionId)
                && constantEquals(record.regionId, secondRegionId)
                && constantEquals(record.mapRevision, mapRevision)
                && constantEquals(record.destinationHash, destinationHash);
    }

    private static boolean isAllowedCorrectionSource(String source) {
        // This is an exact, case-sensitive match, and a null source gives false.
        return "manual".equals(source) || "manual_photo".equals(source);
    }

    private static boolean constantEquals(String expected, String actual) {
        // A null on either side, even on both, counts as unequal.
        if (expected == null || actual == null) return false;
        // XORing the lengths leaves diff nonzero when they differ. The loop then runs over the
        // longer string, padding the shorter with 0 and never returning early; for example, "ab"
        // against "ac" gives diff 'b'^'c' = 1, so the result is false.
        int diff = expected.length() ^ actual.length();
        int max = Math.max(expected.length(), actual.length());
        for (int index = 0; index < max; index++) {
            char left = index < expected.length() ? expected.charAt(index) : 0;
            char right = index < actual.length() ? actual.charAt(index) : 0;
            diff |= left ^ right;
        }
        // The final Objects.equals repeats the comparison on the full strings.
        return diff == 0 && Objects.equals(expected, actual);
    }

    static boolean mayStartNewTrip(boolean requested, Record record) {
        // A new trip starts only when none is recorded, so any existing record blocks it whatever
        // its mode.
        return requested && record == null;
    }
}
