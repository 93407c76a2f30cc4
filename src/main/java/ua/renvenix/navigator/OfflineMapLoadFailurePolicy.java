/*
 * Maps a failed map load to one outcome by checking, in order: whether anything is served, whether
 * the failed revision is the pinned trip, and whether it is still serving. Anything else counts as
 * rolled back.
 */
package ua.renvenix.navigator;

final class OfflineMapLoadFailurePolicy {
    enum Decision {
        NO_USABLE_MAP,
        BLOCKED_BY_PINNED_TRIP,
        FAILED_REVISION_STILL_SERVING,
        ROLLED_BACK
    }

    private OfflineMapLoadFailurePolicy() {
    }

    static Decision classify(String failedRevision,
                             OfflineMapRevisionStore.Revision serving,
                             OfflineMapRevisionStore.Revision pinnedTrip) {
        if (serving == null) return Decision.NO_USABLE_MAP;
        if (pinnedTrip != null && pinnedTrip.revision.equals(failedRevision)) return Decision.BLOCKED_BY_PINNED_TRIP;
        if (serving.revision.equals(failedRevision)) return Decision.FAILED_REVISION_STILL_SERVING;
        // Example: revision A failed while B is served and no trip is pinned, so the result is
        // ROLLED_BACK.
        return Decision.ROLLED_BACK;
    }
}
