/*
 * Holds a trip id and generation and checks incoming values against them.
 */
package ua.renvenix.navigator;

final class NavigationEventScope {
    private final String tripId;
    private final long tripGeneration;

    NavigationEventScope(String tripId, long tripGeneration) {
        this.tripId = tripId == null ? "" : tripId;
        this.tripGeneration = tripGeneration;
    }

    String tripId() { return tripId; }
    long tripGeneration() { return tripGeneration; }

    /**
     * Matches only when the stored generation is positive, the stored id is 36 characters of
     * lowercase hex and hyphens, and both equal the actual values; a null id, stored as "", never
     * matches.
     */
    boolean matches(String actualTripId, long actualTripGeneration) {
        return tripGeneration > 0L
                && tripId.matches("[0-9a-f-]{36}")
                && tripId.equals(actualTripId)
                && tripGeneration == actualTripGeneration;
    }
}
