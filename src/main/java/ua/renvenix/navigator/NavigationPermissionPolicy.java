package ua.renvenix.navigator;

/**
 * Turns the runtime-permission facts (grants, how often the app asked, whether Android shows a
 * rationale) into the states that MainActivity sends to the page and acts on.
 */
final class NavigationPermissionPolicy {
    /**
     * These strings are the values sent to the page.
     */
    private static final String GRANTED = "granted";
    private static final String APPROXIMATE = "approximate";
    private static final String DENIED_CAN_ASK = "denied_can_ask";
    private static final String DENIED_SETTINGS = "denied_settings";
    private static final String NOT_REQUIRED = "not_required";
    private static final String DISABLED = "disabled";

    private NavigationPermissionPolicy() {}

    /**
     * A grant that was revoked in the settings gives the system dialog back, so its request count
     * starts again from 0.
     */
    static int reconciledRequestCount(boolean previouslyGranted, boolean grantedNow,
                                      int requestCount) {
        if (previouslyGranted && !grantedNow) return 0;
        // Negative counts are clamped to 0. Example: a stored -3 becomes 0, which canAsk reads as
        // never asked.
        return Math.max(0, requestCount);
    }

    static String locationState(boolean fine, boolean coarse, int requestCount,
                                boolean rationaleShown) {
        if (fine) return GRANTED;
        if (coarse) return APPROXIMATE;
        // fine and coarse are false here, since both grants returned above.
        return shouldOpenLocationSettings(false, false, requestCount, rationaleShown)
                ? DENIED_SETTINGS : DENIED_CAN_ASK;
    }

    /**
     * "disabled" covers every case that only the system settings can change: notifications
     * switched off, and on Android 13+ a permission the dialog can no longer grant.
     */
    static String notificationState(int sdkInt, boolean permissionGranted,
                                    boolean notificationsEnabled, int requestCount,
                                    boolean rationaleShown) {
        // Below Android 13 there is no runtime permission, so only the app's notification switch
        // matters.
        if (sdkInt < 33) return notificationsEnabled ? NOT_REQUIRED : DISABLED;
        if (permissionGranted) return notificationsEnabled ? GRANTED : DISABLED;
        // Without the permission Android reports notifications as off, so the switch says
        // nothing here; only the request history decides.
        return canAsk(requestCount, rationaleShown) ? DENIED_CAN_ASK : DISABLED;
    }

    /**
     * True when the system dialog can no longer grant fine location: the app asked before and
     * Android shows no rationale, which it does once the user refused for good. An approximate
     * grant does not change that: the dialog cannot upgrade it either.
     */
    static boolean shouldOpenLocationSettings(boolean fine, boolean coarse, int requestCount,
                                              boolean rationaleShown) {
        return !fine && !canAsk(requestCount, rationaleShown);
    }

    /** An interrupted request delivers missing, empty or mismatched arrays and decides nothing. */
    static boolean hasPermissionDecision(String[] permissions, int[] grantResults) {
        // Zero-length arrays also count as no decision.
        return permissions != null && grantResults != null
                && permissions.length > 0
                && permissions.length == grantResults.length;
    }

    private static boolean canAsk(int requestCount, boolean rationaleShown) {
        // Example: count 0 can ask; count 2 without a rationale cannot, so the settings screen is
        // needed.
        return requestCount <= 0 || rationaleShown;
    }
}
