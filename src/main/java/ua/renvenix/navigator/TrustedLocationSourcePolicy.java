/*
 * Classifies location source labels by exact membership in three fixed sets, after first rejecting
 * null labels and any label containing a synthetic marker substring. isGpsSource and
 * isManualSource each check one set, isTrustedSource accepts any of the three, and
 * normalizedCapturedAtMs picks a timestamp from the manual check.
 */
package ua.renvenix.navigator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Whitelist of location sources treated as trusted.
 *
 * <p>Unknown sources and synthetic sources (virtual, dead reckoning, calculated) are rejected.</p>
 */
final class TrustedLocationSourcePolicy {
    private static final Set<String> GPS_SOURCES = immutableSet(
        "gps",
        "native_gps",
        "accepted_gps",
        "gps_user_accepted",
        "arrival_gps"
    );
    private static final Set<String> MANUAL_SOURCES = immutableSet(
        "manual",
        "manual_correction",
        "manual_address",
        "manual_pin",
        "manual_photo"
    );
    private static final Set<String> OTHER_TRUSTED_SOURCES = immutableSet("arrival", "arrival_user", "route_arrival", "destination");

    private TrustedLocationSourcePolicy() {
    }

    /**
     * Matching is exact and case-sensitive: "GPS" or "gps " is not trusted.
     */
    static boolean isTrustedSource(String source) {
        return !isSyntheticSource(source)
            && (GPS_SOURCES.contains(source)
            || MANUAL_SOURCES.contains(source)
            || OTHER_TRUSTED_SOURCES.contains(source));
    }

    static boolean isGpsSource(String source) {
        return !isSyntheticSource(source) && GPS_SOURCES.contains(source);
    }

    static boolean isManualSource(String source) {
        return !isSyntheticSource(source) && MANUAL_SOURCES.contains(source);
    }

    /** Manual sources use the correction time, all others keep the device fix time. */
    static long normalizedCapturedAtMs(String source, long deviceFixAtMs, long manualCorrectionAtMs) {
        // Example: "manual_pin" returns manualCorrectionAtMs, while "gps" or an unknown label
        // returns deviceFixAtMs.
        return isManualSource(source) ? manualCorrectionAtMs : deviceFixAtMs;
    }

    /**
     * Substring checks, so a label such as "gps_virtual" is rejected even if it were later added
     * to a trusted set; null is treated as synthetic, which makes null never trusted.
     */
    private static boolean isSyntheticSource(String source) {
        if (source == null) return true;
        return source.contains("virtual")
            || source.contains("dead_reckoning")
            || source.contains("calculated");
    }

    private static Set<String> immutableSet(String... values) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }
}
