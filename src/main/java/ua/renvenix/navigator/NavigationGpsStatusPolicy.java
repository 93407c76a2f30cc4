package ua.renvenix.navigator;

/** Which GPS statuses mean that no trusted GPS fix can come, so navigation voice stops at once. */
final class NavigationGpsStatusPolicy {
    private NavigationGpsStatusPolicy() {}

    /**
     * Covers the statuses NavigationForegroundService sends as well. Approximate-only location
     * counts as no trusted GPS.
     */
    static boolean requiresImmediateVoiceStop(String status) {
        // null is treated like an unknown status.
        if (status == null) return false;
        switch (status) {
            case "permission-denied":
            case "permission-required":
            case "disabled":
            case "unavailable":
            case "approximate-permission":
            case "gps-disabled-approximate-available":
                return true;
            default:
                // "searching" still expects a fix; unknown statuses do not silence guidance.
                return false;
        }
    }
}
