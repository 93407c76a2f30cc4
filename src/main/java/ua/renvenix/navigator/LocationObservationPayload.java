/*
 * Converts raw location-fix fields into nullable or sentinel values plus an identifier string.
 * Speeds and bearing become null when they are missing or not finite. Fix age comes from the
 * elapsed-realtime clock, with a wall-clock fallback. observationId joins the source, boot count
 * and both timestamps.
 */
package ua.renvenix.navigator;

import java.util.Locale;

final class LocationObservationPayload {
    private LocationObservationPayload() {
    }

    /**
     * Null for a missing, negative, NaN or infinite speed; in nullableSpeedKph, 10 m/s becomes
     * 36.0 km/h.
     */
    static Double nullableSpeedMps(boolean hasSpeed, float speedMps) {
        return hasSpeed && Float.isFinite(speedMps) && speedMps >= 0.0f
                ? (double) speedMps
                : null;
    }

    static Double nullableSpeedKph(boolean hasSpeed, float speedMps) {
        Double speedMs = nullableSpeedMps(hasSpeed, speedMps);
        return speedMs == null ? null : speedMs * 3.6;
    }

    static Double nullableBearingDegrees(boolean hasBearing, float bearingDegrees) {
        return hasBearing && Float.isFinite(bearingDegrees) ? (double) bearingDegrees : null;
    }

    /**
     * Prefers elapsed nanoseconds, truncated to milliseconds, so 2_500_000 ns gives 2. It uses
     * wall-clock time only when no elapsed stamp exists, and returns -1 when the fix appears to be
     * in the future or no time is known.
     */
    static long ageAtReceiptMs(long elapsedRealtimeNanos, long currentElapsedRealtimeNanos,
                               long utcFixTimeMs, long nowMs) {
        if (elapsedRealtimeNanos > 0L) {
            if (currentElapsedRealtimeNanos < elapsedRealtimeNanos) {
                return -1L;
            }
            return (currentElapsedRealtimeNanos - elapsedRealtimeNanos) / 1_000_000L;
        }
        if (utcFixTimeMs > 0L && nowMs >= utcFixTimeMs) {
            return nowMs - utcFixTimeMs;
        }
        return -1L;
    }

    /**
     * A blank hint becomes "unknown" and others are trimmed and lowercased, so " GPS " with boot
     * count 3 gives "android:gps:boot=3:elapsed=...:time=...".
     */
    static String observationId(String sourceHint, Integer bootCount,
                                long elapsedRealtimeNanos, long utcFixTimeMs) {
        String source = sourceHint == null || sourceHint.trim().isEmpty()
                ? "unknown" : sourceHint.trim().toLowerCase(Locale.ROOT);
        return "android:" + source
                + ":boot=" + (bootCount != null ? Integer.toString(bootCount) : "unknown")
                + ":elapsed=" + elapsedRealtimeNanos
                + ":time=" + utcFixTimeMs;
    }
}
